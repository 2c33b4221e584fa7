/*
 * Contract a host implements so the JS bridge can reach its WebView, activity and fragment, check
 * that they are still usable, and keep listeners that JsSdkWebViewClient resets when a page
 * starts.
 */
package com.ximalaya.ting.android.hybridview;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Set;

public interface IJsSdkContainer {

    public boolean checkLifecycle();

    public FragmentActivity getActivityContext();

    public WebView getWebView();

    public void registerLifeCycleListener(IlifeCycleListener l);

    public void removeLifeCycleListener(IlifeCycleListener l);

    public Set<IlifeCycleListener> getLifeCycleListeners();
    public Fragment getAttachFragment();
}
