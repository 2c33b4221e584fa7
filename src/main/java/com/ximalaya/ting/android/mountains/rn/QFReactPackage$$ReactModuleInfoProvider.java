/*
 * Gives React Native the metadata for each native module of QFReactPackage without constructing
 * any of them. Each entry maps a module class to the name JavaScript uses, plus three flags. The
 * map holds the same eleven classes that QFReactPackage.getNativeModules lists. QFReactPackage
 * finds this class by reflection from its name, the package class name followed by
 * "$$ReactModuleInfoProvider", so both must stay in the same package under matching names.
 */
package com.ximalaya.ting.android.mountains.rn;

import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.ximalaya.ting.android.mountains.rn.modules.AccountModule;
import com.ximalaya.ting.android.mountains.rn.modules.CacheManagerModule;
import com.ximalaya.ting.android.mountains.rn.modules.DeviceInfoModule;
import com.ximalaya.ting.android.mountains.rn.modules.EnvModule;
import com.ximalaya.ting.android.mountains.rn.modules.ImageModule;
import com.ximalaya.ting.android.mountains.rn.modules.PageModule;
import com.ximalaya.ting.android.mountains.rn.modules.PlayerModule;
import com.ximalaya.ting.android.mountains.rn.modules.ShareModule;
import com.ximalaya.ting.android.mountains.rn.modules.ToastModule;
import com.ximalaya.ting.android.mountains.rn.modules.TraceModule;
import com.ximalaya.ting.android.mountains.rn.modules.UploadModule;

import java.util.HashMap;
import java.util.Map;

public class QFReactPackage$$ReactModuleInfoProvider implements ReactModuleInfoProvider {
    @Override
    public Map<Class, ReactModuleInfo> getReactModuleInfos() {
        Map<Class, ReactModuleInfo> map = new HashMap<>();
        // The flags after the name are canOverrideExistingModule, needsEagerInit and hasConstants.
        // All false means the module cannot replace a same-named one, is built lazily and exports
        // no constants.
        map.put(ImageModule.class, new ReactModuleInfo("Image", false, false, false));
        map.put(EnvModule.class, new ReactModuleInfo("Env", false, false, false));
        map.put(DeviceInfoModule.class, new ReactModuleInfo("RNDeviceInfo", false, false, false));
        // Page may override an existing module of the same name and declares constants, though it
        // is still created lazily.
        map.put(PageModule.class, new ReactModuleInfo("Page", true, false, true));
        map.put(CacheManagerModule.class, new ReactModuleInfo("CacheManager", false, false, false));
        map.put(AccountModule.class, new ReactModuleInfo("Account", false, false, false));
        map.put(ToastModule.class, new ReactModuleInfo("XMToast", false, false, false));
        map.put(PlayerModule.class, new ReactModuleInfo("QFTckPlayer", false, false, false));
        map.put(TraceModule.class, new ReactModuleInfo("QFEventTracking", false, false, false));
        map.put(UploadModule.class, new ReactModuleInfo("QFAudioUploader", false, false, false));
        // Share differs from the default only by being allowed to override an existing module
        // named "Share".
        map.put(ShareModule.class, new ReactModuleInfo("Share", true, false, false));
        return map;
    }
}
