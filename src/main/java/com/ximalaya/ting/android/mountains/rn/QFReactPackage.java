/*
 * Registers the app's native modules and view managers with React Native. Native modules are lazy:
 * each ModuleSpec pairs a module class with a Provider that builds the module from the shared
 * ReactApplicationContext only when it is requested. The class-to-name metadata comes from
 * QFReactPackage$$ReactModuleInfoProvider, which is loaded by reflection. View managers, in
 * contrast, are all constructed each time createViewManagers is called. Adding a module therefore
 * takes an entry here and a matching entry in the metadata provider.
 */
package com.ximalaya.ting.android.mountains.rn;

import com.facebook.react.LazyReactPackage;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.facebook.react.uimanager.ViewManager;
import com.ximalaya.ting.android.mountains.rn.modules.AccountModule;
import com.ximalaya.ting.android.mountains.rn.modules.CacheManagerModule;
import com.ximalaya.ting.android.mountains.rn.modules.DeviceInfoModule;
import com.ximalaya.ting.android.mountains.rn.modules.EnvModule;
import com.ximalaya.ting.android.mountains.rn.modules.ImageModule;
import com.ximalaya.ting.android.mountains.rn.modules.LoadingViewManager;
import com.ximalaya.ting.android.mountains.rn.modules.PageModule;
import com.ximalaya.ting.android.mountains.rn.modules.PlayerModule;
import com.ximalaya.ting.android.mountains.rn.modules.ShareModule;
import com.ximalaya.ting.android.mountains.rn.modules.ToastModule;
import com.ximalaya.ting.android.mountains.rn.modules.TraceModule;
import com.ximalaya.ting.android.mountains.rn.modules.UploadModule;
import com.ximalaya.ting.android.mountains.rn.modules.chart.BarChartViewManager;
import com.ximalaya.ting.android.mountains.rn.modules.chart.PieChartViewManager;
import com.ximalaya.ting.android.mountains.rn.modules.emotion.EmotionTextManager;
import com.ximalaya.ting.android.mountains.rn.modules.thirdParty.linearGradient.LinearGradientManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Provider;

public class QFReactPackage extends LazyReactPackage {

    @Override
    public List<ModuleSpec> getNativeModules(final ReactApplicationContext reactContext) {
        // No module is created while this list is assembled; each Provider builds an instance from
        // the same context only when invoked.
        return Arrays.asList(
                ModuleSpec.nativeModuleSpec(ImageModule.class, new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new ImageModule(reactContext);
                    }
                }),
                ModuleSpec.nativeModuleSpec(EnvModule.class, new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new EnvModule(reactContext);
                    }
                }),
                ModuleSpec.nativeModuleSpec(DeviceInfoModule.class, new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new DeviceInfoModule(reactContext);
                    }
                }),
                ModuleSpec.nativeModuleSpec(PageModule.class, new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new PageModule(reactContext);
                    }
                }),
                ModuleSpec.nativeModuleSpec(CacheManagerModule.class, new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new CacheManagerModule(reactContext);
                    }
                }),
                ModuleSpec.nativeModuleSpec(AccountModule.class, new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new AccountModule(reactContext);
                    }
                }),
                ModuleSpec.nativeModuleSpec(ToastModule.class, new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new ToastModule(reactContext);
                    }
                }),
                ModuleSpec.nativeModuleSpec(PlayerModule.class, new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new PlayerModule(reactContext);
                    }
                }),
                ModuleSpec.nativeModuleSpec(TraceModule.class, new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new TraceModule(reactContext);
                    }
                }),
                ModuleSpec.nativeModuleSpec(UploadModule.class, new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new UploadModule(reactContext);
                    }
                }),
                ModuleSpec.nativeModuleSpec(ShareModule.class, new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new ShareModule(reactContext);
                    }
                })
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The five managers are built eagerly, unlike the modules, and the name each exposes to
        // JavaScript comes from its own getName.
        List<ViewManager> managers = new ArrayList<>();
        // ViewManagers
        managers.add(new LinearGradientManager());
        managers.add(new LoadingViewManager());
        managers.add(new EmotionTextManager());
        managers.add(new PieChartViewManager());
        managers.add(new BarChartViewManager());
        return managers;
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        // Looks up the class named after this package plus "$$ReactModuleInfoProvider"; renaming
        // or moving either class breaks the module metadata lookup.
        return LazyReactPackage.getReactModuleInfoProviderViaReflection(this);
    }

}
