/*
 * Resolves a component page and reports the outcome through one callback type. load tries an
 * installed component first. If there is none, it checks for a preset, reporting 8 when none
 * exists; otherwise it installs the preset, relaying progress as type 2. After install it looks
 * the component up again and reports 256 if that fails. loaded reports 2048 for an unknown page,
 * or marks the component active and reports 1 at 100 percent.
 */
package com.ximalaya.ting.android.hybridview.component;

import com.ximalaya.ting.android.hybridview.compmanager.CompManager;
import com.ximalaya.ting.android.hybridview.compmanager.CompSynchronizer;
import com.ximalaya.ting.android.hybridview.compmanager.sync.SyncResult;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Finds an installed component page, installing the preset package first when the component is
 * only preset. States: 1 ready, 8 component unknown, 2048 page unknown, 256 install failed.
 */
public class ComponentLoader {
    public static final int STATE_DIRECT = 1;
    public static final int STATE_NOT_FOUND = 8;
    public static final int STATE_INSTALL_FAILED = 256;
    public static final int STATE_PAGE_NOT_FOUND = 2048;

    @Retention(RetentionPolicy.SOURCE)
    public @interface LoaderState {
    }

    public interface LoadingStateCallback {
        void onCallback(Component comp, CompPage page, @LoaderState int type, int percentage, long currentLength, long totalLength);
    }

    public void load(final String compId, final String pageName, final LoadingStateCallback callback) {
        final CompManager manager = CompManager.getInstance();
        Component comp = manager.queryComp(compId);
        if (comp != null) {
            loaded(comp, pageName, callback);
            return;
        }
        if (manager.queryPresetComp(compId) == null) {
            callback.onCallback(null, null, STATE_NOT_FOUND, 0, 0, 0);
            return;
        }
        // Reporting happens inside the listener, so it arrives whenever the preset install
        // completes, not before load returns.
        manager.presetComp(compId, new CompSynchronizer.SyncListener() {
            @Override
            public void onSyncComplete(String id, boolean success, SyncResult result) {
                // The component is fetched again rather than using preset, so the result reflects
                // the actually installed copy and its install path.
                Component installed = success ? manager.queryComp(compId) : null;
                if (installed == null) {
                    callback.onCallback(null, null, STATE_INSTALL_FAILED, 0, 0, 0);
                } else {
                    loaded(installed, pageName, callback);
                }
            }

            @Override
            public void onSyncProgressChanged(String id, int progress, long downloadTotalSize, long fileSizeTotal) {
                // Progress carries no component or page; type 2 has no named constant.
                callback.onCallback(null, null, 2, progress, downloadTotalSize, fileSizeTotal);
            }
        });
    }

    private void loaded(Component comp, String pageName, LoadingStateCallback callback) {
        // getPage also returns null when the component has no install path, so that case reports
        // 2048 too.
        CompPage page = comp.getPage(pageName);
        if (page == null) {
            callback.onCallback(comp, null, STATE_PAGE_NOT_FOUND, 0, 0, 0);
            return;
        }
        // Only a component with a found page is marked active.
        CompManager.getInstance().activeComp(comp.getID());
        callback.onCallback(comp, page, STATE_DIRECT, 100, 0, 0);
    }
}
