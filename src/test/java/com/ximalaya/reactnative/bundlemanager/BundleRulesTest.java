/*
 * Checks the rules the bundle store decides by, with no server involved: Bundle2 version
 * comparison, BundleConfig parsing, ZipUtils unpacking, and PriorityTaskComparator ordering. Each
 * test builds its inputs directly, and the temporary folder rule gives each test a fresh directory
 * that is removed afterwards.
 */
package com.ximalaya.reactnative.bundlemanager;

import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundlemanager.sync.PriorityTask;
import com.ximalaya.reactnative.bundlemanager.sync.PriorityTaskComparator;
import com.ximalaya.reactnative.bundlemanager.source.BundleException;
import com.ximalaya.reactnative.utils.ZipUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the bundle store decides by: versions, config parsing, unpacking, task order. */
@RunWith(RobolectricTestRunner.class)
public class BundleRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Fixes every constructor argument except name and version, so compared bundles differ only in
     * those.
     */
    private static Bundle2 bundle(String name, String version) {
        return new Bundle2(name, version, "index.bundle", null, "", false);
    }

    @Test
    public void versionsCompareByNumberThenByLength() {
        // Parts compare as numbers, not as text: 10 > 9 makes 1.10.0 newer although "1.10.0" sorts
        // before "1.9.0" as a string. When the shared parts are equal, the longer version wins
        // (1.0.1 over 1.0). Equal versions are not newer, non-numeric parts still order (b after
        // a), and any version is newer than null.
        assertTrue(bundle("a", "1.10.0").isNewerThan(bundle("a", "1.9.0")));
        assertFalse(bundle("a", "1.9.0").isNewerThan(bundle("a", "1.10.0")));
        assertTrue(bundle("a", "1.0.1").isNewerThan(bundle("a", "1.0")));
        assertFalse(bundle("a", "1.0.0").isNewerThan(bundle("a", "1.0.0")));
        assertTrue(bundle("a", "1.0.b").isNewerThan(bundle("a", "1.0.a")));
        assertTrue(bundle("a", "1.0.0").isNewerThan(null));
        // isSameBundle is true for equal name and version and false once the names differ.
        assertTrue(bundle("a", "1.0.0").isSameBundle(bundle("a", "1.0.0")));
        assertFalse(bundle("a", "1.0.0").isSameBundle(bundle("b", "1.0.0")));
    }

    @Test
    public void configWithoutVersionOrMd5IsRejectedAndEmptyListsAreNull() throws Exception {
        try {
            // The entry has bundleName and md5 but no version.
            new BundleConfig("{\"business\":[{\"bundleName\":\"a\",\"md5\":\"x\"}]}");
            fail("a bundle without a version is refused");
        } catch (BundleException expected) {
            // the version is required
        }
        try {
            new BundleConfig("");
            fail("an empty config is refused");
        } catch (BundleException expected) {
            // nothing to parse
        }
        // An empty business array yields null rather than an empty list, so callers must check for
        // null; with no base entry, getBaseBundle is null too.
        BundleConfig config = new BundleConfig("{\"business\":[]}");
        assertNull(config.getBusinessBundles());
        assertNull(config.getBaseBundle());
    }

    @Test
    public void unzipRefusesEntriesOutsideTheTarget() throws Exception {
        File zip = folder.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry name climbs one level out of the target directory.
            out.putNextEntry(new ZipEntry("../escaped.js"));
            out.write(1);
            out.closeEntry();
        }
        File target = folder.newFolder("target");
        try {
            ZipUtils.unzip(zip.getAbsolutePath(), target.getAbsolutePath());
            fail("an entry outside the target is refused");
        } catch (IOException expected) {
            // Besides the exception, nothing may have been written next to the target in the
            // folder's root.
            assertFalse(new File(folder.getRoot(), "escaped.js").exists());
        }
    }

    /**
     * Builds a PriorityTask with the given priority number; run does nothing because only ordering
     * is compared.
     */
    private static Runnable task(final int priority) {
        return new PriorityTask() {
            @Override
            public PriorityInfo getPriorityInfo() {
                return new PriorityInfo(priority);
            }

            @Override
            public void run() {
            }
        };
    }

    @Test
    public void waitedTasksRunBeforeBackgroundOnes() {
        PriorityTaskComparator comparator = new PriorityTaskComparator();
        // A lower number sorts first: 0 against 1 gives -1, the reverse gives 1, and equal gives
        // 0. A plain Runnable that is no PriorityTask compares as -1 even against priority 0, so
        // it is placed ahead.
        assertEquals(-1, comparator.compare(task(0), task(1)));
        assertEquals(1, comparator.compare(task(1), task(0)));
        assertEquals(0, comparator.compare(task(1), task(1)));
        assertEquals(-1, comparator.compare((Runnable) () -> { }, task(0)));
    }
}
