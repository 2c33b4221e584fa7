/*
 * Exercises the container's bundle store end to end against a local server. Each test publishes a
 * zipped bundle through RnEndpoints, parses the returned entry the way a remote config is parsed,
 * and syncs it through SyncManager. setUp initialises ReactNativeApi and registers a FakeJs
 * listener on CatalystInstance so that calls toward JS can be awaited and inspected; tearDown
 * removes it so listeners do not pile up from test to test. The static helpers are public so other
 * tests can reuse them, and sync blocks until its callback fires, which turns the asynchronous
 * download into a plain return value.
 */
package com.ximalaya.reactnative;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.CatalystInstance;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundlemanager.BundleConfig;
import com.ximalaya.reactnative.bundlemanager.BundleManager;
import com.ximalaya.reactnative.bundlemanager.SyncCallback;
import com.ximalaya.reactnative.bundlemanager.sync.SyncManager;
import com.ximalaya.reactnative.bundlemanager.sync.SyncResult;
import com.ximalaya.reactnative.services.config.RemoteConfigManager;
import com.ximalaya.reactnative.widgets.XMReactView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import localserver.LocalServerRule;
import localserver.RnEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The container's bundle store and load rules (the link that opens a bundle: ReactFragmentTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeContainerTest {
    /**
     * Host name passed to RnEndpoints.publish for every bundle these tests publish.
     */
    private static final String HOST = "mobile.test.audioapp.example";

    /**
     * Runs the local server around each test; rule.server is where bundles are published.
     */
    @Rule
    public LocalServerRule rule = new LocalServerRule();

    /**
     * Records what native code sends toward JS: callbacks and module calls such as
     * AppRegistry.runApplication.
     */
    private final FakeJs js = new FakeJs();
    private Activity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Non-production config with an empty package list, so no extra packages are handed to the
        // container.
        ReactNativeApi.init(new ReactNativeConfig.Builder(app, "test", "rn")
                .setProduction(false)
                .setPackages(new ArrayList<>())
                .build());
        CatalystInstance.addGlobalJSCallListener(js);
        // setup() drives the activity through create, start and resume, so views set as its
        // content are attached and can report isShown.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        CatalystInstance.removeGlobalJSCallListener(js);
    }

    public static byte[] zip(String entry, String content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** The server's bundle list parsed as the container parses a remote config. */
    public static Bundle2 remoteBundle(JSONObject entry) throws Exception {
        // Wraps the entry as {"business":[entry]}, so the business list has exactly one item and
        // index 0 is that entry.
        JSONObject config = new JSONObject().put("business", new JSONArray().put(entry));
        return new BundleConfig(config.toString()).getBusinessBundles().get(0);
    }

    public static SyncResult sync(Bundle2 bundle) {
        // Carries the result from the callback thread; it stays null until onSyncFinished runs,
        // and the wait below polls for that.
        AtomicReference<SyncResult> result = new AtomicReference<>();
        SyncManager.getInstance().sync(bundle, new SyncCallback() {
            @Override
            public void onSyncFinished(String bundleName, boolean success, SyncResult syncResult) {
                result.set(syncResult);
            }

            @Override
            public void onProgress(String bundleName, int progress, long current, long total) {
            }
        }, true);
        // onProgress is ignored, so only the final result ends this wait.
        FakeJs.waitUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void appThatNeverReportsRunningEndsInTheErrorTip() throws Exception {
        // The bundle's script is only a comment, so nothing in it ever reports that the app is
        // running.
        JSONObject entry = RnEndpoints.publish(rule.server, HOST, "silent", "1.0.0", "index.android.bundle",
                zip("index.android.bundle", "/* silent */"), null);
        assertEquals(SyncResult.SUCCESS, sync(remoteBundle(entry)).getCode());
        XMReactView view = new XMReactView(activity);
        activity.setContentView(view);
        view.load(activity, "silent", null, null);
        // Waits until native code has asked JS to run the app, so the load has got past starting
        // the bundle.
        FakeJs.waitUntil(() -> js.find("AppRegistry", "runApplication") != null);
        // Right after the run request the error tip must not be visible yet.
        assertNull(findText(view, activity.getString(R.string.xm_rn_error_default)));
        // Advances the main looper's clock by 3.5 seconds so that timed messages due in that span
        // run; the error tip must be shown by then.
        shadowIdleFor(3500);
        assertNotNull(findText(view, activity.getString(R.string.xm_rn_error_default)));
    }

    @Test
    public void refreshDownloadsTheBundlesTheRemoteConfigLists() throws Exception {
        RnEndpoints.publish(rule.server, HOST, "news", "3.1.0", "index.android.bundle",
                zip("index.android.bundle", "/* news */"), null);
        // RemoteConfigManager's private requesting flag is read by reflection to tell when a
        // request has ended; the first wait lets any request already underway finish before a new
        // one is forced.
        java.lang.reflect.Field requesting = RemoteConfigManager.class.getDeclaredField("requesting");
        requesting.setAccessible(true);
        FakeJs.waitUntil(() -> !requestingNow(requesting));
        // the config comes from the app's (https) config host
        RemoteConfigManager.getInstance().requestConfig(null, true);
        // The flag clearing again means the forced config request has completed.
        FakeJs.waitUntil(() -> !requestingNow(requesting));

        // Waits until the bundle named in the config is both stored and available, since the
        // refresh downloads in the background.
        ReactNativeApi.refreshBundles();
        FakeJs.waitUntil(() -> {
            Bundle2 bundle = BundleManager.getInstance().findBundle("news");
            return bundle != null && bundle.isAvailable();
        });
        // The version must be the one published above, and the base bundle must exist as well
        // after the refresh.
        assertEquals("3.1.0", BundleManager.getInstance().findBundle("news").getVersion());
        assertNotNull(BundleManager.getInstance().getBaseBundle());
    }

    /**
     * Wraps the reflective read as a plain boolean for the wait lambdas; IllegalAccessException is
     * rethrown as an AssertionError so a failed read fails the test.
     */
    private static boolean requestingNow(java.lang.reflect.Field requesting) {
        try {
            return requesting.getBoolean(RemoteConfigManager.getInstance());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void bundleWhoseMd5DoesNotMatchIsRefused() throws Exception {
        // Published with an explicit md5 argument instead of null; the sync must end in
        // INSTALL_FAILED and leave nothing stored under the bundle's name.
        JSONObject entry = RnEndpoints.publish(rule.server, HOST, "tampered", "2.0.0", "index.android.bundle",
                zip("index.android.bundle", "/* tampered */"), "00000000000000000000000000000000");
        assertEquals(SyncResult.INSTALL_FAILED, sync(remoteBundle(entry)).getCode());
        assertNull(BundleManager.getInstance().findBundle("tampered"));
    }

    /**
     * Runs the main looper's scheduled work while moving its clock forward by millis, so delayed
     * messages fire without real waiting.
     */
    public static void shadowIdleFor(long millis) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /**
     * Depth-first search for a TextView that is shown and whose text equals text character for
     * character; returns the first match in child order, or null. Views that are not shown, such
     * as detached ones or ones under a hidden parent, never match.
     */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
