/*
 * Closes the overlay-permission dialog when its cancel button is tapped, and clears the view's
 * dialog reference so a later request builds a new dialog.
 */
package com.ximalaya.ting.android.mountains.widgets.window.playerball;

import android.view.View;

class CancelClickListener implements View.OnClickListener{
final RequestPermissionRunnable requestRunnable;
CancelClickListener(RequestPermissionRunnable requestRunnable) {
    this.requestRunnable = requestRunnable;
}
@Override
public void onClick(View v) {
        requestRunnable.playerBallView.requestDialog.dismiss();
        requestRunnable.playerBallView.requestDialog = null;
    }
}
