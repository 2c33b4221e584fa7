/*
 * Declares the contracts that split a hybrid web page's work between the hosting fragment and its
 * helpers, plus string keys and shared constants. IWebClient, which extends IWebPageAction, is
 * what WebClient calls back into for page events and for access to the host. IJSInterface exposes
 * the host to the JavaScript bridge. IPhotoInternalAction is implemented by MyPhotoAction and used
 * by WebPhotoActionImpl to hand a picked file back to the page. IFileChooser and
 * IWebPlayerStatusListener are two further narrow views of a host.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ximalaya.ting.android.opensdk.model.advertis.Advertis;

public interface IWebFragment {
    int PAGE_ACTIVITY = 8;
    int TYPE_PIC = 1;
    String ROUTE_URL = "url";
    String SHARE_TITLE = "share_title";
    String SHARE_CONTENT = "share_content";
    String SHARE_URL = "share_url";
    String SHARE_COVER_PATH = "share_cover_path";
    String CUSTOM_SHARE_BUTTON = "custom_share_button";
    String IS_EXTERNAL_URL = "is_external_url";
    String CAN_SLIDE = "_slide";

    String SHOW_SHARE_BTN = "show_share_btn";
    String LOAD_URL = "loadUrl";

    String WEB_VIEW_TYPE = "web_view_type";// 区分启动的HybridFragment类型

    /**
     * The host as WebClient sees it: page events through IWebPageAction, plus the activity,
     * arguments, WebView and the external-URL flag that decides how ordinary links are handled in
     * shouldOverrideUrlLoading.
     */
    interface IWebClient extends IWebPageAction {
        Context getContext();

        FragmentActivity getActivity();

        boolean isAdded();

        HybridFragment.JsInterface getJSInterface();

        boolean isExternalUrl();

        void startActivity(Intent intent);

        Bundle getArguments();

        WebView getWebView();

        String getUrl();

        void goToTing(String path);

        void showNoContentLayout(boolean isShow);

        void showNoNetworkLayout(boolean isShow);

    }

    /**
     * The host as the JavaScript bridge sees it: the share button, the callback name used with
     * jsReturn, the current ad and source id, and navigation or finishing the page.
     */
    interface IJSInterface {
        void addShareButton(final View.OnClickListener onClickListener);

        void removeShareButton();

        boolean canUpdateUi();

        Context getContext();

        Activity getActivity();

        FragmentManager getFragmentManager();

        FragmentManager getChildFragmentManager();

        boolean isFormOAuth2SDK();

        void setCallbackName(String callbackName);

        void jsReturn(String data);

        Advertis getAdvertis();

        void resertShareAd();

        void setAdvertis(Advertis advertis);

        String getSourceId();

        void setSourceId(String sourceId);

        boolean isAdded();

        void startActivity(Intent intent);

        void startFragment(Fragment fragment);

        void showSelectDialog(int VALUE_REQUEST);

        void finish();

        void setWillDestroy(boolean willDestroy);

        String getUrl();

        WebView getWebView();

        HybridFragment.JsInterface getJSInterface();

        String getCallbackName();

    }

    /**
     * MyChromeClient passes type 1 from both of its file-chooser entry points to the fragment's
     * method of this name.
     */
    interface IFileChooser {
        void onShowFileChooser(ValueCallback<Uri[]> filePathCallback, int type);
    }

    /**
     * Owns the pending ValueCallback that answers the page's file input; uploadMsg delivers to it
     * at most once and then clears it, so each chooser request gets a single answer.
     */
    interface IPhotoInternalAction {
        ValueCallback getUploadMessage();

        void setUploadMessage(ValueCallback callback);

        void setTempImgUri(Uri imgUri);

        boolean isAdded();

        Activity getActivity();

        void showSelectDialog(int type);

        void uploadMsg(Uri uri);
    }

    /**
     * WebClient forwards onPageStarted before any other handling, shouldOverrideUrlLoading only
     * after a custom client declines the URL, and onReceivedError only from the request-based
     * error callback.
     */
    interface IWebPageAction {
        void onPageFinished(String url, String loadTitle);

        void onPageStarted(String url, Bitmap favicon);

        void shouldOverrideUrlLoading(String url);

        void onReceivedError(WebResourceRequest request);
    }

    interface IWebPlayerStatusListener {
        boolean canUpdateUi();

        Activity getActivity();

        WebView getWebView();
    }
}
