/*
 * Chrome client for a HybridFragment's WebView. It copies each received page title into the
 * fragment's title view. It routes both file-chooser entry points to the fragment with type 1. It
 * confirms JavaScript alerts at once without showing them.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid;

import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ximalaya.ting.android.hybridview.HybridView;
import com.ximalaya.ting.android.hybridview.view.TitleViewInterface;

class MyChromeClient extends HybridView.ThirdWebChromeClient {
    private HybridFragment mFragment;

    MyChromeClient(HybridFragment fragment) {
        super();
        this.mFragment = fragment;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // The super call always runs first; a missing fragment or title view only skips the title
        // update.
        super.onReceivedTitle(view, title);
        if (mFragment != null) {
            TitleViewInterface titleViewInterface = mFragment.getTitleView();
            if (titleViewInterface != null) {
                titleViewInterface.setTitle(title);
            }
        }
    }

    /**
     * This single-Uri chooser path gets the same handling as the array variant below.
     */
    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        if (mFragment != null) {
            mFragment.onShowFileChooser(uploadMsg, 1);
        }
    }


    // For Lollipop 5.0+ Devices
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (mFragment != null) {
            mFragment.onShowFileChooser(filePathCallback, 1);
        }
        // The fragment is asked to show its chooser first, and the base class then supplies the
        // return value, which tells WebView whether the callback will be answered.
        return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Confirming right away unblocks the page's alert() call, and returning true stops WebView
        // from showing its own dialog.
        result.confirm();
        return true;
    }

}
