/*
 * Contract for the host that runs a hybrid container: it attaches a fragment to a HybridView with
 * an event handler, opens pages with or without a result callback, goes back, optionally to a page
 * key, and tears down the fragment or the view.
 */
package com.ximalaya.ting.android.hybridview;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * 运行HybridContainer的宿主
 */
public interface IfragmentCarrier {
    
    public void attach(Fragment fragment, HybridView parent, HybridContainerHelper.ContainerEventHandler eventHander);
	public NativeResponse startPage(Intent intent);
	
	public void startPageForResult(Intent intent, IhybridContainer.PageCallback callback);
	
    public boolean back(final boolean confirm);
    
	public boolean backWithPageKey(final boolean confirm, final String pageKey);
	
	public void destoryCurrentFragmentDirectly();
	
	public void destroHybridView();
}
