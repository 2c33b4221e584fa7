/*
 * Describes the four native modules of XMReactPackage without loading them. Each entry is keyed by
 * module class and uses the same name that module's getName returns.
 */
package com.ximalaya.reactnative.modules;

import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class XMReactPackage$$ReactModuleInfoProvider implements ReactModuleInfoProvider {

    @Override
    public Map<Class, ReactModuleInfo> getReactModuleInfos() {
        Map<Class, ReactModuleInfo> moduleInfos = new HashMap<>();
        moduleInfos.put(TipViewModule.class, new ReactModuleInfo("TipView", false, false, false));
        // The first flag is true for exactly the two modules that allow overriding an existing
        // module, and the last flag is true only for Page, the one module with constants.
        moduleInfos.put(StartPageModule.class, new ReactModuleInfo("Page", true, false, true));
        moduleInfos.put(StatisticsModule.class, new ReactModuleInfo("Statistics", false, false, false));
        moduleInfos.put(XMPermissionsModule.class, new ReactModuleInfo("PermissionsAndroid", true, false, false));
        return moduleInfos;
    }
}
