package com.ximalaya.ting.android.mountains.rn.modules;

import android.widget.TextView;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.ximalaya.reactnative.FakeJs;
import com.ximalaya.reactnative.ReactNativeApi;
import com.ximalaya.reactnative.ReactNativeConfig;
import com.ximalaya.reactnative.services.instance.ReactInstanceHub;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.common.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's modules that build today, called as JS calls them in an instance of the pool.
 * (QFReactPackage, which registers them, waits for the player, share, upload, image and account
 * modules.)
 */
@RunWith(RobolectricTestRunner.class)
public class QFModulesTest {
    private final FakeJs js = new FakeJs();
    private CatalystInstance instance;

    @Before
    public void setUp() {
        MainApplication app = MainApplication.getInstance();
        app.getApplicationInfo().nativeLibraryDir = app.getDir("lib", 0).getAbsolutePath();
        ReactNativeApi.init(new ReactNativeConfig.Builder(app, "test", "rn").setProduction(false)
                .setPackages(new ArrayList<>()).build());
        ReactApplicationContext context = (ReactApplicationContext) ReactInstanceHub.getInstance().acquireBundle("any")
                .getReactInstanceManager().getCurrentReactContext();
        instance = context.getCatalystInstance();
        instance.registerModule(new CacheManagerModule(context));
        instance.registerModule(new EnvModule(context));
        instance.registerModule(new DeviceInfoModule(context));
        instance.registerModule(new ToastModule(context));
        instance.registerModule(new TraceModule(context));
        instance.addJSCallListener(js);
    }

    @After
    public void tearDown() {
        instance.removeJSCallListener(js);
    }

    @Test
    public void cacheManagerMeasuresTheImageAndHttpCaches() {
        instance.callNativeMethod("CacheManager", "getCacheSize", JavaOnlyArray.of(1, 2));
        assertEquals(0.0, js.callback(1).args.getDouble(0), 0.0);
    }

    @Test
    public void envAnswersTheAppEnvironment() {
        instance.callNativeMethod("Env", "getEnv", JavaOnlyArray.of(1, 2));
        assertEquals(Environment.getEnvString(), js.callback(1).args.getMap(0).getString("envType"));
    }

    @Test
    public void deviceInfoDescribesTheScreenAndApp() {
        instance.callNativeMethod("RNDeviceInfo", "getDeviceInfo", JavaOnlyArray.of(1, 2));
        ReadableMap info = js.callback(1).args.getMap(0);
        assertEquals(MainApplication.getInstance().getResources().getDisplayMetrics().widthPixels, info.getInt("screenWidth"));
        assertEquals("android", info.getString("deviceType"));
        assertEquals("2.1.6", info.getString("appVersion"));
        assertEquals(info.getString("uuid"), info.getString("idfa"));
        assertTrue(info.getString("uuid").length() > 0);
    }

    @Test
    public void toastShowsTheText() {
        instance.callNativeMethod("XMToast", "showFailToast", JavaOnlyArray.of("failed"));
        assertEquals("failed", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void eventTrackingAnswersEachCall() {
        JavaOnlyMap params = JavaOnlyMap.from(java.util.Collections.singletonMap("metaId", 12));
        params.putString("currPage", "home");
        instance.callNativeMethod("QFEventTracking", "pageView", JavaOnlyArray.of(params, 1, 2));
        assertEquals("", js.callback(1).args.getString(0));
    }
}
