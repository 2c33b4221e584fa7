/*
 * Calls the Share module's share method through the bridge and checks both ways it can end. With
 * an activity resumed on the React context, a list of channels opens a dialog holding a grid of
 * exactly those channels. Clicking a channel's image resolves the call with a result map. A
 * picture share without an image is rejected on the failure callback without any dialog being
 * needed. Each test sets up its own instance and listener, and tearDown detaches the listener
 * again.
 */
package com.ximalaya.ting.android.mountains.rn.modules;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.ximalaya.qunfeng.R;
import com.ximalaya.reactnative.FakeJs;
import com.ximalaya.reactnative.RnCommand;
import com.ximalaya.ting.android.mountains.MainApplication;

import localserver.AppStateRule;
import localserver.LocalServerRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** RN Share.share with several channels opens the panel of those channels; the pick's result resolves the promise. */
@RunWith(RobolectricTestRunner.class)
public class ShareModuleTest {
    @Rule
    public final LocalServerRule server = new LocalServerRule();
    @Rule
    public final AppStateRule appState = new AppStateRule();

    /**
     * Collects callbacks from the instance; tearDown detaches it, so the test must have assigned
     * instance first.
     */
    private final FakeJs js = new FakeJs();
    private CatalystInstance instance;

    @After
    public void tearDown() {
        instance.removeJSCallListener(js);
    }

    @Test
    public void panelOfTheGivenChannelsAndThePicksResult() {
        // A real resumed activity is needed as the host the share dialog attaches to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The platform has to be initialised before the React context is taken.
        MainApplication.getInstance().initPlatform();
        ReactContext context = RnCommand.appContext("any");
        context.onHostResume(activity); // the RN screen is in front
        instance = context.getCatalystInstance();
        instance.addJSCallListener(js);

        JavaOnlyMap content = new JavaOnlyMap();
        content.putString("title", "Night stories");
        content.putString("desc", "Ten stories for the night");
        content.putString("link", "http://m.share.example/album/7");
        JavaOnlyMap params = new JavaOnlyMap();
        params.putMap("params", content);
        // Two channels are given, so the panel's grid is expected to hold exactly two cells, in
        // this order: "tSina" at position 0 and "qq" at position 1.
        params.putArray("channel", JavaOnlyArray.of("tSina", "qq"));
        // Ids 1 and 2 act as the promise's resolve and reject callbacks.
        instance.callNativeMethod("Share", "share", JavaOnlyArray.of(params, 1, 2));
        // The dialog is shown asynchronously, so the test waits for Robolectric to record it
        // before it inspects the views.
        FakeJs.waitUntil(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.host_share_grid);
        assertEquals(2, grid.getAdapter().getCount());
        // Position 1 is the second channel given, "qq", so its cell's title must be the QQ label.
        View qq = grid.getAdapter().getView(1, null, grid);
        assertEquals("QQ好友", ((TextView) qq.findViewById(R.id.main_group_share_title)).getText().toString());

        // QQ is not installed on this device: the share fails and the promise says so
        qq.findViewById(R.id.main_group_share_img).performClick();
        // The failed share still resolves on callback 1, and it reports the failure through code
        // -1 and the message rather than through a rejection.
        FakeJs.waitUntil(() -> js.callback(1) != null);
        ReadableMap result = js.callback(1).args.getMap(0);
        assertEquals(-1, result.getInt("code"));
        assertEquals("分享失败", result.getString("message"));
    }

    @Test
    public void aPictureShareWithoutAnImageIsRejected() {
        // No activity is resumed here, because the rejection happens before any panel is needed.
        MainApplication.getInstance().initPlatform();
        instance = RnCommand.appContext("any").getCatalystInstance();
        instance.addJSCallListener(js);

        JavaOnlyMap content = new JavaOnlyMap();
        content.putString("title", "Night stories");
        // Type "picture" with no image field is the case that must be refused.
        content.putString("type", "picture");
        JavaOnlyMap params = new JavaOnlyMap();
        params.putMap("params", content);
        params.putArray("channel", JavaOnlyArray.of("weixin"));
        instance.callNativeMethod("Share", "share", JavaOnlyArray.of(params, 1, 2));
        // The refusal arrives on callback 2, the reject id, with the code given as the string
        // "false".
        FakeJs.waitUntil(() -> js.callback(2) != null);
        assertEquals("false", js.callback(2).args.getMap(0).getString("code"));
    }
}
