/*
 * Builds and shows the mobile-data notice on the thread it is posted to, keeping the dialog in the
 * manager's wifiDialog field so both button listeners can dismiss it.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.content.Context;
import android.view.View;

import com.ximalaya.ting.android.mountains.widgets.dialogs.CommonDialog;

class WifiNoticeRunnable implements Runnable {

    QFPlayerManager manager;
    Context context;
    final View.OnClickListener cancelClick;
    final View.OnClickListener positiveClick;

    WifiNoticeRunnable(QFPlayerManager manager, Context context, View.OnClickListener cancelClick, View
            .OnClickListener positiveClick) {
        this.manager = manager;
        this.context = context;
        this.cancelClick = cancelClick;
        this.positiveClick = positiveClick;
    }

    @Override
    public void run() {
        // A dialog already on screen is kept, together with its earlier callbacks, so repeated
        // requests never stack dialogs.
        if (manager.wifiDialog != null && manager.wifiDialog.isShowing() == true) {
            return;
        }
        manager.wifiDialog = new CommonDialog(context);
        // Not cancelable, so only the two buttons close it.
        manager.wifiDialog.setTitle("目前没有链接WiFi").setMsg("当前播放会被运营商收取流量费\r\n建议使用WiFi播放").setNegativeButton("取消", new WifiDialogCancelClickListener(this))
                .setPositiveButton("流量播放", new WifiDialogPositiveListener(this)).setCancelable(false).show();
    }
}
