/*
 * Shows the overlay-permission dialog on the thread that runs it, which showRequest arranges to be
 * the main thread. The dialog instance is kept on the ball view, so repeated runs reuse one dialog
 * and its buttons can close and reset it.
 */
package com.ximalaya.ting.android.mountains.widgets.window.playerball;

import android.app.Activity;

import com.ximalaya.ting.android.mountains.widgets.dialogs.CommonDialog;

class RequestPermissionRunnable implements Runnable {
    final PlayerBallView playerBallView;
    final Activity activity;

    RequestPermissionRunnable(PlayerBallView playerBallView, Activity activity) {
        this.playerBallView = playerBallView;
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // A new dialog is only built when none exists; its two buttons receive this runnable
            // so they can reach the view's dialog field.
            if (playerBallView.requestDialog == null) {
                playerBallView.requestDialog = new CommonDialog(activity);
                playerBallView.requestDialog.setTitle("浮窗权限未获取")
                        .setMsg("你的手机没有授权浮窗权限，浮窗播放器将无法正常使用")
                        .setPositiveButton("前往开启", new OpenSettingsClickListener(RequestPermissionRunnable.this))
                        .setNegativeButton("取消", new CancelClickListener(RequestPermissionRunnable.this)).show();
            }
            // An existing dialog that was hidden is shown again; exceptions from creating or
            // showing it are printed and ignored.
            if (!playerBallView.requestDialog.isShowing()) {
                playerBallView.requestDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
