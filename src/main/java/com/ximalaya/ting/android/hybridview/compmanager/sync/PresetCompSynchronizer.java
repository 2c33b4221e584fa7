/*
 * Installs components bundled in the app assets. sync(listener) walks the preset list and syncs
 * each id; nothing happens if the list is null. For one id, it reports 404 when there is no
 * preset. It reports 0 when the installed version already matches. Otherwise it copies the asset
 * comps/<id>.zip into a cache file, asks CompManager to install it, and reports 0 or 500. The
 * listener receives the outcome, and the temp file is deleted afterwards.
 */
package com.ximalaya.ting.android.hybridview.compmanager.sync;

import android.content.Context;
import android.text.TextUtils;

import com.ximalaya.ting.android.hybridview.compmanager.CompManager;
import com.ximalaya.ting.android.hybridview.compmanager.CompRepo;
import com.ximalaya.ting.android.hybridview.compmanager.CompSynchronizer;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.component.utils.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Installs the components shipped in the assets: comps/presetconfig lists them, comps/<id>.zip
 * holds each package. An installed copy of the same version is kept.
 */
public class PresetCompSynchronizer implements CompSynchronizer {
    private final Context context;
    private final CompRepo presetRepo;
    private final CompRepo localRepo;
    private final CompManager compManager;

    public PresetCompSynchronizer(Context context, CompRepo presetRepo, CompRepo localRepo, CompManager compManager) {
        this.context = context;
        this.presetRepo = presetRepo;
        this.localRepo = localRepo;
        this.compManager = compManager;
    }

    public void sync(SyncListener listener) {
        List<Component> comps = presetRepo.getAllCompsSafe();
        if (comps != null) {
            for (Component comp : comps) {
                sync(comp.getID(), listener);
            }
        }
    }

    public void sync(String id, SyncListener listener) {
        Component preset = presetRepo.getCompSafe(id);
        if (preset == null) {
            listener.onSyncComplete(id, false, new SyncResult(404, "no preset component " + id));
            return;
        }
        Component local = localRepo.getCompSafe(id);
        // TextUtils.equals treats two null versions as equal, so such a component counts as up to
        // date.
        if (local != null && TextUtils.equals(local.getVersion(), preset.getVersion())) {
            listener.onSyncComplete(id, true, new SyncResult(0, "up to date"));
            return;
        }
        // The preset_ prefix keeps this temp file apart from the comp_ files used by downloads.
        File packageFile = new File(context.getCacheDir(), "preset_" + id + ".zip");
        InputStream in = null;
        try {
            in = context.getAssets().open("comps/" + id + ".zip");
            OutputStream out = new FileOutputStream(packageFile);
            try {
                Assembler.copy(in, out);
            } finally {
                out.close();
            }
            // Install failure can come back either as false or as an exception; both report code
            // 500.
            boolean installed = compManager.assemblerComponent(packageFile, preset);
            listener.onSyncComplete(id, installed, new SyncResult(installed ? 0 : 500, installed ? "installed" : "install failed"));
        } catch (Exception e) {
            // The exception's string form becomes the message, e.g. a missing asset surfaces here.
            listener.onSyncComplete(id, false, new SyncResult(500, String.valueOf(e)));
        } finally {
            // in is still null if opening the asset threw, which closeQuietly tolerates.
            StreamUtils.closeQuietly(in);
            packageFile.delete();
        }
    }
}
