/*
 * Unpacks a component zip into a directory named for the component's id and then its version,
 * under the manager's install dir, and records that path on the component. assembleComponent first
 * wipes any earlier copy of the same version, then writes each entry. It sets the install path
 * only once every entry is written. clearOldComponent removes every sibling version directory
 * except the component's current one. The copy helper is shared with the download and preset
 * installers.
 */
package com.ximalaya.ting.android.hybridview.compmanager.sync;

import android.content.Context;

import com.ximalaya.ting.android.hybridview.compmanager.CompManager;
import com.ximalaya.ting.android.hybridview.component.CompConfig;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.component.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs a component package (zip) into <install dir>/<id>/<version> and removes older versions.
 */
public class Assembler {
    private final CompManager compManager;

    public Assembler(Context context, CompManager compManager) {
        this.compManager = compManager;
    }

    private File compDir(Component comp) {
        return new File(compManager.getInternalInstallDir(), comp.getID());
    }

    public boolean assembleComponent(File packageFile, Component comp) throws IOException {
        File target = new File(compDir(comp), comp.getVersion());
        // Wiping the target first means reinstalling the same version leaves no stale files from
        // an earlier unpack.
        deleteRecursively(target);
        ZipInputStream zip = new ZipInputStream(new FileInputStream(packageFile));
        try {
            ZipEntry entry;
            // getCanonicalPath works even though target does not exist yet, giving the fixed
            // prefix every entry must resolve under.
            String root = target.getCanonicalPath();
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                String path = file.getCanonicalPath();
                // An entry must resolve to the root or below it. For example, "../x" resolves
                // beside the root and throws. The separator is appended so that, with root
                // ".../1.0", a path ".../1.0.1/a" does not pass. A throw leaves earlier entries on
                // disk and no install path set.
                if (!path.equals(root) && !path.startsWith(root + File.separator)) {
                    throw new IOException("Invalid zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    // Reading the zip stream stops at the end of the current entry, so each file
                    // gets only its own bytes.
                    copy(zip, out);
                } finally {
                    out.close();
                }
            }
        } finally {
            StreamUtils.closeQuietly(zip);
        }
        // Reached only when every entry unpacked; failures leave as IOException, so the method
        // never returns false.
        comp.setInstallPath(target.getAbsolutePath());
        // Passing false avoids creating an empty config for components that have none.
        CompConfig config = comp.getConfig(false);
        if (config != null && config.getCompResource() != null) {
            config.getCompResource().setInstallCompPath(target.getAbsolutePath());
        }
        return true;
    }

    public void clearOldComponent(Component comp) {
        // listFiles gives null when the component dir does not exist, so there is nothing to
        // clear.
        File[] versions = compDir(comp).listFiles();
        if (versions == null) {
            return;
        }
        for (File version : versions) {
            if (!version.getName().equals(comp.getVersion())) {
                deleteRecursively(version);
            }
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until end of stream; neither stream is closed here, so callers own
        // both.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * For a plain file or a missing path, listFiles is null and only delete runs; delete results
     * are ignored.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
