/*
 * Exercises the XMShare plug-in on a bare activity whose FlutterView has every app plug-in
 * registered, with a local server supplying share content and collecting share statistics.
 * openShareDialog sends the call and waits for the share panel, and pickWeChat taps the panel's
 * second grid item. The tests then read the reply envelope, the Intent started for WeChat and the
 * statistics the server received. openShare instead sends content taken from the call's own
 * arguments straight to the named channel, with no panel.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.flutter.FlutterPluginRegistrant;

import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.view.FlutterNativeView;
import io.flutter.view.FlutterView;

import localserver.AppStateRule;
import localserver.LocalServerRule;
import localserver.ShareEndpoints;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static com.ximalaya.android.recordmodule.RecordTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** XMShare openShareDialog: the panel opens, the pick fetches the content from the server and shares it. */
@RunWith(RobolectricTestRunner.class)
public class SharePluginTest {
    @Rule
    public final LocalServerRule server = new LocalServerRule();
    @Rule
    public final AppStateRule appState = new AppStateRule();

    private Activity activity;
    private FlutterNativeView dart;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers a package named com.tencent.mm with the shadow package manager, so the device
        // reports WeChat as installed.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        // The view gets its own FlutterNativeView, and registering the plug-ins on its registry
        // binds XMShare to that messenger.
        FlutterView view = new FlutterView(activity, null, new FlutterNativeView(activity));
        FlutterPluginRegistrant.registerPlugins(view.getPluginRegistry());
        dart = view.getFlutterNativeView();
    }

    private AtomicReference<Object> openShareDialog(String srcId) {
        Map<String, String> params = new HashMap<>();
        params.put("srcType", "album");
        params.put("srcId", srcId);
        AtomicReference<Object> reply = new AtomicReference<>();
        // The call carries a single "params" map with srcType "album" and the given srcId.
        // reply::set stores whatever reply comes, and the caller reads it later.
        dart.handleMessageFromDart("XMShare", StandardMethodCodec.INSTANCE.encodeMethodCall(
                new MethodCall("openShareDialog", java.util.Collections.singletonMap("params", params))), reply::set);
        // The reply comes only after a channel is picked, so this waits for the dialog rather than
        // the reply.
        await("share panel", () -> ShadowDialog.getLatestDialog() != null);
        return reply;
    }

    private static void pickWeChat(Dialog dialog) {
        GridView grid = dialog.findViewById(R.id.host_share_grid);
        // the default panel: WeChat moments, WeChat, Weibo, QQ
        View item = grid.getAdapter().getView(1, null, grid);
        item.findViewById(R.id.main_group_share_img).performClick();
    }

    @Test
    public void pickedChannelSharesTheServersContentAndReportsTheState() {
        ShareEndpoints.putContent(server.server, "album", "7", "Night stories", "Ten stories for the night",
                "http://m.share.example/album/7", "", "");
        AtomicReference<Object> reply = openShareDialog("7");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        pickWeChat(dialog);
        await("share answer", () -> reply.get() != null);
        // A successful share answers null.
        assertNull(StandardMethodCodec.INSTANCE.decodeEnvelope(reply.get()));

        // The share reaches WeChat as a started Intent, whose extras rebuild the SendMessageToWX
        // request.
        Intent toWeChat = shadowOf(activity).getNextStartedActivity();
        SendMessageToWX.Req req = new SendMessageToWX.Req(toWeChat.getExtras());
        assertEquals("Night stories", req.message.title);
        // The shared link gets "?tp=weixin" appended for the WeChat channel.
        assertEquals("http://m.share.example/album/7?tp=weixin", ((WXWebpageObject) req.message.mediaObject).webpageUrl);

        // The share is then reported to the server with channel "weixin", status "0" and a
        // signature.
        await("share state", () -> !ShareEndpoints.shareStats(server.server).isEmpty());
        JsonObject stat = ShareEndpoints.shareStats(server.server).get(0);
        assertEquals("weixin", stat.get("tpName").getAsString());
        assertEquals("0", stat.get("shareStatus").getAsString());
        assertTrue(stat.has("signature"));
    }

    @Test
    public void openShareSendsTheCallersContentToTheNamedChannel() {
        Map<String, Object> args = new HashMap<>();
        args.put("title", "Night stories");
        args.put("linkUrl", "http://m.share.example/album/7");
        args.put("type", "weixin");
        args.put("mediaType", "link");
        dart.handleMessageFromDart("XMShare", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("openShare", args)), r -> { });
        await("share to WeChat", () -> shadowOf(activity).peekNextStartedActivity() != null);
        SendMessageToWX.Req req = new SendMessageToWX.Req(shadowOf(activity).getNextStartedActivity().getExtras());
        assertEquals("Night stories", req.message.title);
        // The type "weixin" sends the content to a WeChat chat (WXSceneSession) without opening a
        // panel.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
    }

    @Test
    public void unknownContentIsAnsweredWithTheServersMessage() {
        // No content is registered for srcId 404, so the server's answer becomes an error reply
        // with code "-1" and the server's message.
        AtomicReference<Object> reply = openShareDialog("404");
        pickWeChat(ShadowDialog.getLatestDialog());
        await("share answer", () -> reply.get() != null);
        try {
            StandardMethodCodec.INSTANCE.decodeEnvelope(reply.get());
            fail("expected an error");
        } catch (FlutterException e) {
            assertEquals("-1", e.code);
            assertEquals("no such content", e.getMessage());
        }
    }
}
