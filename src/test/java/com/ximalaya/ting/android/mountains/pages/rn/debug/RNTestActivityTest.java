package com.ximalaya.ting.android.mountains.pages.rn.debug;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReadableMap;
import com.ximalaya.reactnative.FakeJs;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.android.router.api.RouterCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class RNTestActivityTest {
    private final FakeJs js = new FakeJs();

    @After
    public void tearDown() {
        CatalystInstance.removeGlobalJSCallListener(js);
    }

    @Test
    public void rntestLinkOpensTheDebugScreenWhichRunsTheTestModule() {
        MainApplication app = MainApplication.getInstance();
        app.initPlatform();
        CatalystInstance.addGlobalJSCallListener(js);

        // what BaseActivity.startActivity does with the link
        Intent next = RouterCore.getInstance().route(app, new Intent(Intent.ACTION_VIEW, Uri.parse("qting://rntest")));
        assertEquals(RNTestActivity.class.getName(), next.getComponent().getClassName());

        RNTestActivity activity = Robolectric.buildActivity(RNTestActivity.class, next).setup().get();
        // There is no wait here, so the runApplication call must already be recorded when setup()
        // returns.
        FakeJs.Call run = js.find("AppRegistry", "runApplication");
        assertNotNull(run);
        assertEquals("test", run.args.getString(0));
        // The props path is args[1].initialProps.initData, and the test reads env.appVersion from
        // it.
        ReadableMap initData = run.args.getMap(1).getMap("initialProps").getMap("initData");
        assertEquals("2.1.6", initData.getMap("env").getString("appVersion"));
        // If there is no content view, the root view is compared with null.
        assertSame(activity.getRootView(), activity.findViewById(android.R.id.content) == null ? null
                : ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }
}
