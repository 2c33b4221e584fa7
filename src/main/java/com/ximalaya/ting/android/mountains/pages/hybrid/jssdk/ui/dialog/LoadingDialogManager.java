/*
 * Process-wide singleton that holds at most one loading dialog at a time. showProgressDialog picks
 * a spinner dialog when showIcon is true, otherwise a message-only progress dialog, and does
 * nothing while one is showing. hideProgressDialog dismisses the current one.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui.dialog;

import android.app.Dialog;
import android.content.Context;

public class LoadingDialogManager {

    private Dialog mLoadingDialog;

    private LoadingDialogManager() {

    }

    private static class InnerHolder {
        /**
         * Created on the first getInstance call through class initialization of the holder.
         */
        private static LoadingDialogManager sInstance = new LoadingDialogManager();
    }

    public static LoadingDialogManager getInstance() {
        return InnerHolder.sInstance;
    }

    public boolean isShowing() {
        return mLoadingDialog != null && mLoadingDialog.isShowing();
    }

    public void showProgressDialog(Context ctx, String message, boolean showIcon) {
        // A second request while one is visible is ignored, even with a different message or
        // context.
        if (isShowing()) return;

        if (showIcon) {
            // showIcon is always true on this path, so the spinner is shown next to any title.
            showLoadingDialog(ctx, message, showIcon);
        } else {
            showTextDialog(ctx, message);
        }

    }

    private void showTextDialog(Context ctx, String message) {

        mLoadingDialog = new MyProgressDialog(ctx);
        ((MyProgressDialog) mLoadingDialog).setMessage(message);
        mLoadingDialog.show();
    }

    private void showLoadingDialog(Context ctx, String message, boolean showIcon) {

        mLoadingDialog = new LoadingDialog(ctx);
        ((LoadingDialog) mLoadingDialog).setTitle(message);
        ((LoadingDialog) mLoadingDialog).showIcon(showIcon);
        mLoadingDialog.show();

    }

    /**
     * A showing dialog is dismissed but its reference kept; otherwise the reference is dropped.
     * The next show replaces it either way.
     */
    public void hideProgressDialog() {

        if (isShowing()) {
            mLoadingDialog.dismiss();
        } else {
            this.mLoadingDialog = null;
        }
    }


}
