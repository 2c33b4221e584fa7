/*
 * Fetches component packages over HTTP and installs them on one background thread, so tasks run
 * one at a time in submission order. download queues only components that have a url. Each task
 * checks the installed copy when it runs, so a package installed by an earlier task is not fetched
 * again. debug installs unconditionally. Each install streams the package into a cache file, hands
 * it to CompManager, logs any failure and always deletes the file.
 */
package com.ximalaya.ting.android.hybridview.compmanager.sync;

import android.util.Log;

import com.ximalaya.ting.android.hybridview.HybridEnv;
import com.ximalaya.ting.android.hybridview.compmanager.CompManager;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.component.DebugComponent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads component packages one at a time off the main thread and installs them.
 */
public class CompSyncExecutor {
    private static final String TAG = "CompSyncExecutor";
    private static final CompSyncExecutor INSTANCE = new CompSyncExecutor();
    /**
     * A single thread keeps installs from overlapping, which also keeps each per-id temp file from
     * being written twice at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static CompSyncExecutor getInstance() {
        return INSTANCE;
    }

    public void download(List<Component> comps) {
        for (final Component comp : comps) {
            if (comp.getUrl() == null) {
                continue;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Component local = CompManager.getInstance().queryComp(comp.getID());
                    // Component.equals compares id and version, so a different version or no local
                    // copy triggers an install.
                    if (local == null || !comp.equals(local)) {
                        install(comp);
                    }
                }
            });
        }
    }

    public void debug(final DebugComponent comp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                install(comp);
            }
        });
    }

    private void install(Component comp) {
        // The file name is keyed by component id, so a later install of the same id reuses the
        // same path.
        File packageFile = new File(HybridEnv.getAppContext().getCacheDir(), "comp_" + comp.getID() + ".zip");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(comp.getUrl()).openConnection();
            // Both streams close before the connection is disconnected in the finally.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(packageFile)) {
                Assembler.copy(in, out);
            } finally {
                connection.disconnect();
            }
            CompManager.getInstance().assemblerComponent(packageFile, comp);
        } catch (Exception e) {
            Log.w(TAG, "component " + comp.getID() + " not installed", e);
        } finally {
            packageFile.delete();
        }
    }
}
