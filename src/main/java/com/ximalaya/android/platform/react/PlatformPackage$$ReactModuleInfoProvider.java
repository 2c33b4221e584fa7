/*
 * Gives React Native the metadata for the five modules of PlatformPackage, keyed by module class,
 * so the bridge knows each module's JavaScript name without building the module. Each name here
 * has to equal that module's getName; only HttpModule reuses its NAME constant.
 */
package com.ximalaya.android.platform.react;

import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.ximalaya.android.platform.react.opensdk.XmAuthorizeModule;
import com.ximalaya.android.platform.react.opensdk.XmPlayerModule;
import com.ximalaya.android.platform.react.opensdk.XmServiceModule;

import java.util.HashMap;
import java.util.Map;

public class PlatformPackage$$ReactModuleInfoProvider implements ReactModuleInfoProvider {

	@Override
	public Map<Class, ReactModuleInfo> getReactModuleInfos() {
		final Map<Class, ReactModuleInfo> reactModuleInfoMap = new HashMap<>();
		reactModuleInfoMap.put(HttpModule.class, new ReactModuleInfo(HttpModule.NAME, false,false, false));
		reactModuleInfoMap.put(XmAuthorizeModule.class, new ReactModuleInfo("RN_Authorize", false,false, false));
		reactModuleInfoMap.put(XmPlayerModule.class, new ReactModuleInfo("RN_XMSDKPlayer", false,false, false));
		reactModuleInfoMap.put(XmServiceModule.class, new ReactModuleInfo("RN_Services", false,false, false));
		// A module added to PlatformPackage needs a matching entry here under the same class.
		reactModuleInfoMap.put(XmDownloadModule.class, new ReactModuleInfo("RN_XMSDKDownloadManager", false,false, false));
		return reactModuleInfoMap;
  }
}
