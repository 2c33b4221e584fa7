/*
 * Robolectric tests of the WeChat share path. ShareManager with type weixin starts WeChat with a
 * SendMessageToWX request, and replyFromWeChat then plays WeChat's answer back to WXEntryActivity,
 * which reports it to the share's callback. Without the WeChat package installed, the share fails
 * at once.
 */
package com.ximalaya.ting.android.mountains.utils.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.ximalaya.qunfeng.wxapi.WXEntryActivity;

import localserver.AppStateRule;
import localserver.LocalServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share to WeChat: the request goes out through the WeChat SDK, the answer comes back through WXEntryActivity. */
@RunWith(RobolectricTestRunner.class)
public class WXShareTest {
    @Rule
    public final LocalServerRule server = new LocalServerRule();
    @Rule
    public final AppStateRule appState = new AppStateRule();

    /**
     * Serializes a response the way the WeChat SDK does, addressed to WXEntryActivity and carrying
     * the transaction given, and sends it with MMessageActV2. That call starts an activity from
     * the application context, so the intent is taken from the application's shadow, not the
     * activity's.
     */
    private Intent replyFromWeChat(Activity activity, int errCode, String transaction) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        resp.transaction = transaction;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = bundle;
        args.content = "weixin://sendresp?appid=test";
        MMessageActV2.send(activity.getApplicationContext(), args);
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /**
     * The weixin type sends a web-page message with the model's URL to the chat scene
     * (WXSceneSession). Nothing is reported until the ERR_OK reply comes back through
     * WXEntryActivity, which is then recorded as success.
     */
    @Test
    public void webPageShareIsSentAndWeChatsAnswerReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareTestSupport.install(activity, "com.tencent.mm");
        ShareTestSupport.Results results = new ShareTestSupport.Results();

        new ShareManager(activity, ShareTestSupport.link("weixin"), results).share();
        ShadowLooper.idleMainLooper();

        Intent toWeChat = shadowOf(activity).getNextStartedActivity();
        assertNotNull("request to WeChat", toWeChat);
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // Rebuilds the request from the intent's extras to read the scene, transaction and media
        // object that WeChat would receive.
        SendMessageToWX.Req req = new SendMessageToWX.Req(toWeChat.getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("http://www.share.example/track/1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(results.results.isEmpty());

        Robolectric.buildActivity(WXEntryActivity.class, replyFromWeChat(activity, BaseResp.ErrCode.ERR_OK, req.transaction)).setup();
        assertEquals("[success]", results.results.toString());
    }

    /**
     * weixinGroup with no com.tencent.mm package fails synchronously with code 99 and the
     * install-WeChat text.
     */
    @Test
    public void withoutWeChatTheAppsNotInstalledCodeIsReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareTestSupport.Results results = new ShareTestSupport.Results();
        new ShareManager(activity, ShareTestSupport.link("weixinGroup"), results).share();
        assertEquals("[99:请安装微信客户端]", results.results.toString());
    }
}
