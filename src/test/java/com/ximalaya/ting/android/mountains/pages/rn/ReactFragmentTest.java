/*
 * Opens RN screens through RouterActivity and checks ReactFragment inside ContainerActivity. A
 * bundle published on the local server and synced into the store is run, and the native calls its
 * JS makes for statistics and the tip view take effect. A bundle that is not there shows the
 * default error with a retry button. FakeJs is added as a global listener before each test and
 * removed after it; it records the JS calls of the React instances so tests can find
 * runApplication and use its instance and arguments.
 */
package com.ximalaya.ting.android.mountains.pages.rn;

import static com.ximalaya.reactnative.ReactNativeContainerTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.ximalaya.reactnative.FakeJs;
import com.ximalaya.reactnative.R;
import com.ximalaya.reactnative.ReactNativeContainerTest;
import com.ximalaya.reactnative.bundlemanager.sync.SyncResult;
import com.ximalaya.reactnative.services.statistics.StatisticsManager;
import com.ximalaya.reactnative.widgets.XMReactRootView;
import com.ximalaya.reactnative.widgets.XMReactView;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.pages.container.ContainerActivity;
import com.ximalaya.ting.android.mountains.pages.router.RouterActivity;
import com.ximalaya.ting.android.opensdk.OpenSdkTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import localserver.AppStateRule;
import localserver.LocalServerRule;
import localserver.RnEndpoints;

/**
 * qting://rn?bundle=name opens ContainerActivity with ReactFragment, which runs the bundle from the
 * app's store in an instance of the pool, or shows the tip view's error with a retry.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactFragmentTest {
    @Rule
    public AppStateRule appState = new AppStateRule();
    @Rule
    public LocalServerRule serverRule = new LocalServerRule();

    private final FakeJs js = new FakeJs();

    @Before
    public void setUp() {
        // The platform is started against the local server before the listener is attached.
        OpenSdkTestSupport.startPlatform(serverRule.server);
        CatalystInstance.addGlobalJSCallListener(js);
    }

    @After
    public void tearDown() {
        // Removing the global listener stops it from recording calls in later tests.
        CatalystInstance.removeGlobalJSCallListener(js);
    }

    /** Delivers the link as the system would and starts the screen the app starts for it. */
    private XMReactView open(String link) {
        MainApplication app = MainApplication.getInstance();
        // RouterActivity re-dispatches the link, and the activity it started is read from the
        // application's shadow.
        Robolectric.buildActivity(RouterActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), next.getComponent().getClassName());
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, next).setup().get();
        // ReactFragment is placed in the activity's content container, and its view's first child
        // is the XMReactView.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment instanceof ReactFragment);
        return (XMReactView) ((ViewGroup) fragment.getView()).getChildAt(0);
    }

    @Test
    public void storedBundleRunsInTheRootViewAndJsReachesTheScreen() throws Exception {
        // Publishes bundle "demo" at version 1.0.2 as a zip holding index.android.bundle, whose
        // body is only a comment. It is then synced, so the store has it before the screen opens.
        JSONObject entry = RnEndpoints.publish(serverRule.server, "mobile.audioapp.example", "demo", "1.0.2", "index.android.bundle",
                ReactNativeContainerTest.zip("index.android.bundle", "/* demo */"), null);
        assertEquals(SyncResult.SUCCESS, ReactNativeContainerTest.sync(ReactNativeContainerTest.remoteBundle(entry)).getCode());

        XMReactView view = open("qting://rn?bundle=demo");
        // The bundle runs asynchronously, so the test waits for AppRegistry.runApplication. Its
        // first argument is the module name, "demo".
        FakeJs.waitUntil(() -> js.find("AppRegistry", "runApplication") != null);
        FakeJs.Call run = js.find("AppRegistry", "runApplication");
        assertEquals("demo", run.args.getString(0));
        assertEquals("demo", view.getLoadedBundleName());
        assertTrue(view.getChildAt(0) instanceof XMReactRootView);
        assertTrue(view.getChildAt(0).isShown());

        // the JS app reports that it runs and that its content is ready
        run.instance.callNativeMethod("Statistics", "runApplication", new JavaOnlyArray());
        // hideLoading hides the loading view, the tip view's first child; the test waits for it to
        // become GONE.
        run.instance.callNativeMethod("TipView", "hideLoading", new JavaOnlyArray());
        View loading = ((ViewGroup) view.getTipView().getTipView()).getChildAt(0);
        FakeJs.waitUntil(() -> loading.getVisibility() == View.GONE);
        // After 3.5 seconds of looper time the default error text must still be absent, so no
        // delayed error replaced the loaded content.
        ReactNativeContainerTest.shadowIdleFor(3500);
        assertNull(findText(view, view.getContext().getString(R.string.xm_rn_error_default)));

        // events carry the loaded bundle; an error from JS shows in the tip view
        run.instance.callNativeMethod("Statistics", "onEvent", JavaOnlyArray.of("click", java.util.Collections.singletonMap("item", "a")));
        // The newest pending event is the click. It carries the JS fields plus the name of the
        // loaded bundle under "bundle".
        List<Map<String, Object>> events = StatisticsManager.getInstance().getPendingEvents();
        Map<String, Object> event = events.get(events.size() - 1);
        assertEquals("click", event.get("name"));
        assertEquals("a", event.get("item"));
        assertEquals("demo", event.get("bundle"));
        run.instance.callNativeMethod("TipView", "showError", JavaOnlyArray.of("boom"));
        FakeJs.waitUntil(() -> findText(view, "boom") != null);
    }

    @Test
    public void missingBundleShowsTheErrorWithRetry() {
        // "nowhere" was never published, so loading fails and the default error text appears.
        XMReactView view = open("qting://rn?bundle=nowhere");
        FakeJs.waitUntil(() -> findText(view, view.getContext().getString(R.string.xm_rn_error_default)) != null);
        TextView retry = (TextView) view.findViewById(R.id.xm_rn_retry);
        assertTrue(retry.isShown());
        // Clicking retry hides the retry button while loading starts again.
        retry.performClick();
        assertFalse(retry.isShown());
    }
}
