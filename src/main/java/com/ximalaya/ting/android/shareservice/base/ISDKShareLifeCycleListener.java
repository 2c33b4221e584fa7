/*
 * Lets a share destination be handed the QQ SDK IUiListener that will receive its callbacks.
 */
package com.ximalaya.ting.android.shareservice.base;

import com.tencent.tauth.IUiListener;

/**
 * 用于集成腾讯QQ IUiListener监听的SDK分享
 */
public interface ISDKShareLifeCycleListener {

	void setTencentIUIListener(IUiListener listener);

}
