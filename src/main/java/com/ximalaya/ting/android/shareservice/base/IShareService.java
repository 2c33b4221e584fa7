/*
 * Registers share destinations, starts shares and looks them up. A share can target a destination
 * object or a platform code string. There are two init overloads, one of which also takes a
 * ResOfferConfig.
 */
package com.ximalaya.ting.android.shareservice.base;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.ximalaya.ting.android.shareservice.AbstractShareType;
import com.ximalaya.ting.android.shareservice.ResOfferConfig;
import com.ximalaya.ting.android.shareservice.ShareModel;

import java.util.List;

public interface IShareService {

	public void init(Context context);
	
	public void init(Context context,ResOfferConfig resConfig);

    public void addShareType(AbstractShareType shareType);

    void share(IShareDstType shareDstType, Activity act, ShareModel shareModel, IShareResultCallBack shareResultCallBack);
    
    /**
     * Picks the destination by its platform code instead of by a destination object.
     */
    public void share(String dstPlatformCode, Activity act, ShareModel shareModel, IShareResultCallBack shareResultCallBack);

	public void sortShareDstType(List<AbstractShareType> shareItemList);

	public List<AbstractShareType> getShareDstTypes();
	
	/**
	 * The code must not be null.
	 */
	public AbstractShareType queryShareType(@NonNull String dstPlatformCode);
	
	/**
	 * Drops the result callback held for the given destination.
	 */
	public void releaseShareTypeCallback(IShareDstType type);
	
}
