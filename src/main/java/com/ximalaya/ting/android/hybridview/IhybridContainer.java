/*
 * Extends IJsSdkContainer with page-level operations: loading a URL and reporting the last and
 * loaded URLs, WebView history navigation, opening pages with an optional result callback, going
 * back, closing and destroying. It also exposes the title, tip and content views, the component,
 * and switches for script injection and bridge readiness, plus postMessage. Several members
 * redeclare IJsSdkContainer methods with identical signatures, so implementers satisfy both at
 * once.
 */
package com.ximalaya.ting.android.hybridview;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.view.TipView;
import com.ximalaya.ting.android.hybridview.view.TitleViewInterface;

/**
 * hybrid view容器的接口.
 *
 */
public interface IhybridContainer extends IJsSdkContainer {

	 public String getCompPage();
	 
	 public String getWebViewLastLoadUrl();
	 
	 public String getWebViewLoadedUrl();
	 
	 public boolean isCanGoBack();
	 
	 public boolean isCanGoForward();
	 
	 public void goBack();
	 
	 public void goForward();
	 
	 public void onCompPageLoaded();
	 
	 public void setJsReady();
	 
	 public void setOnScrollListener(final ScrollWebView.OnScrollListener onScrollListener);
	 
	 /**
	  * Returns a NativeResponse directly; startPageForResult instead reports through the
	  * PageCallback.
	  */
	 public NativeResponse startPage(final Intent intent);
	 
	 public void startPageForResult(final Intent intent, final PageCallback callback);
	 
	 Component getComp(); 

	 public void back(final boolean confirm);
	 
	 public void backWithPageKey(final boolean confirm, final String pageKey);
	 
	 public TitleViewInterface getTitleView();

	 public boolean setInjectJavaScript(final boolean isInjectJavaScript);

	 public View getContentView();

	 public boolean checkLifecycle();

	 public TipView getTipView();
	 
	 public void close();
	 
	 public void destroy();
	 
	 public void setJSBridgeStatus(boolean isReady);
	 
	 public void postMessage(String msg);
	 
	 void loadPage(final String mUrl);
	 
	 public FragmentActivity getActivityContext();

	public WebView getWebView();

	public void registerLifeCycleListener(IlifeCycleListener l);

	public void removeLifeCycleListener(IlifeCycleListener l);

	public Fragment getAttachFragment();

	/**
	 * Receives the NativeResponse produced by a page opened through startPageForResult.
	 */
	public interface PageCallback{
		public int callback(final NativeResponse response);
	}
}
