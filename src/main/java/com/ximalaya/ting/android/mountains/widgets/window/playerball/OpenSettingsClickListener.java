/*
 * Handles the confirm button of the overlay-permission dialog. It opens the system screen where
 * the user can allow this package to draw over other apps, then closes the dialog.
 */
package com.ximalaya.ting.android.mountains.widgets.window.playerball;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

class OpenSettingsClickListener implements View.OnClickListener {
    final RequestPermissionRunnable requestRunnable;

    OpenSettingsClickListener(RequestPermissionRunnable requestRunnable) {
        this.requestRunnable = requestRunnable;
    }

    @Override
    public void onClick(View v) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + requestRunnable.playerBallView.getContext().getPackageName()));
            requestRunnable.playerBallView.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The dialog is closed and its reference cleared even when the settings screen failed to
        // open, so the next request creates a fresh dialog.
        requestRunnable.playerBallView.requestDialog.dismiss();
        requestRunnable.playerBallView.requestDialog = null;
    }
}
