/*
 * Robolectric tests that run ShareManager on a link model with a recording callback, then check
 * each step of a share. The steps checked are the panel dialog's items, the intents started toward
 * QQ, the Weibo share activity or the Weibo web page, and the result the callback records.
 * openPanel puts the channel list on the model and returns the dialog that share() shows; pick
 * taps an item's icon, and titles reads every item's label. The SDKs' answers are fed back by
 * hand, through Tencent.onActivityResultData or receiveResult.
 */
package com.ximalaya.ting.android.mountains.utils.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.tauth.Tencent;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.shareservice.ShareToSinaWB;
import com.ximalaya.ting.android.shareservice.SinaWBShareActivity;
import com.sina.weibo.sdk.web.WeiboSdkWebActivity;

import localserver.AppStateRule;
import localserver.LocalServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share panel shows the channels given; a pick runs that channel's share through its SDK. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {
    @Rule
    public final LocalServerRule server = new LocalServerRule();
    @Rule
    public final AppStateRule appState = new AppStateRule();

    /**
     * Collects what ShareManager reports for shares made in a test; JUnit 4 builds a fresh test
     * object for each test method, so the list starts empty every time and "[success]" means
     * exactly one report.
     */
    private final ShareTestSupport.Results results = new ShareTestSupport.Results();

    /**
     * The model's type stays null, so share() offers a panel built from the channels instead of
     * sharing at once. The main looper is idled so work that share() posted runs before the latest
     * dialog is read, which is null if no dialog was shown.
     */
    private Dialog openPanel(Activity activity, String... channels) {
        ShareWrapContentModel model = ShareTestSupport.link(null);
        model.pannel = channels;
        new ShareManager(activity, model, results).share();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the icon of the panel's item at the position, as the user does. */
    private void pick(Dialog dialog, int position) {
        GridView grid = dialog.findViewById(R.id.host_share_grid);
        // getView with a null convertView inflates a fresh item view for the position, and the
        // click is sent to its image view, the one a user taps.
        View item = grid.getAdapter().getView(position, null, grid);
        item.findViewById(R.id.main_group_share_img).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds every item view in adapter order without a parent and reads its title text, so the
     * list follows the channel order given to openPanel; e.g. qq, tSina, qzone give QQ好友, 新浪微博,
     * QQ空间.
     */
    private static List<String> titles(Dialog dialog) {
        ListAdapter adapter = ((GridView) dialog.findViewById(R.id.host_share_grid)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, null);
            titles.add(((TextView) item.findViewById(R.id.main_group_share_title)).getText().toString());
        }
        return titles;
    }

    /**
     * With QQ installed, picking position 0 (qq) closes the panel and starts QQ for a result, with
     * the model's title and URL as extras; the OK answer passed to QQShareHelper's listener is
     * recorded as success.
     */
    @Test
    public void panelShowsTheGivenChannelsAndQQPickReportsQQsAnswer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareTestSupport.install(activity, "com.tencent.mobileqq");
        Dialog dialog = openPanel(activity, "qq", "tSina", "qzone");
        assertTrue(dialog.isShowing());
        assertEquals("[QQ好友, 新浪微博, QQ空间]", titles(dialog).toString());

        pick(dialog, 0);
        assertFalse(dialog.isShowing());
        Intent toQQ = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.tencent.mobileqq", toQQ.getPackage());
        assertEquals("Morning news", toQQ.getStringExtra("title"));
        assertEquals("http://www.share.example/track/1", toQQ.getStringExtra("targetUrl"));

        // The host activity hands QQ's answer to the SDK, as the share plug-in does.
        Tencent.onActivityResultData(Tencent.REQUEST_QQ_SHARE, Activity.RESULT_OK, new Intent(), QQShareHelper.getIUiListener());
        assertEquals("[success]", results.results.toString());
    }

    /**
     * A cancelled QQ answer is recorded as code 2. A qzone share made after the QQ package is
     * removed fails at once with code 1, read right after share() without idling the looper.
     */
    @Test
    public void qqCancelAndQZoneWithoutQQAreReportedAsFailures() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareTestSupport.install(activity, "com.tencent.mobileqq");
        pick(openPanel(activity, "qq", "qzone"), 0);
        Tencent.onActivityResultData(Tencent.REQUEST_QQ_SHARE, Activity.RESULT_CANCELED, null, QQShareHelper.getIUiListener());
        assertEquals("[2:分享取消！]", results.results.toString());

        // A second activity with its own Results keeps the qzone outcome apart from the QQ cancel
        // recorded above.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        ShareTestSupport.Results qzone = new ShareTestSupport.Results();
        shadowOf(other.getPackageManager()).deletePackage("com.tencent.mobileqq");
        ShareWrapContentModel model = ShareTestSupport.link("qzone");
        new ShareManager(other, model, qzone).share();
        assertEquals("[1:QQ is not installed]", qzone.results.toString());
    }

    /**
     * Without the Weibo app, the tSina pick starts SinaWBShareActivity with the serialized share
     * model, and that activity opens the SDK's web page for a result. The web activity's result,
     * fed back unchanged, ends the share as a cancel (code 2) and finishes the share activity.
     */
    @Test
    public void weiboPickWithoutTheWeiboAppEndsAsCancel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Position 1 is tSina, the second of the two channels given.
        pick(openPanel(activity, "weixin", "tSina"), 1);

        Intent toShareActivity = shadowOf(activity).getNextStartedActivity();
        assertEquals(SinaWBShareActivity.class.getName(), toShareActivity.getComponent().getClassName());
        assertNotNull(toShareActivity.getSerializableExtra(ShareToSinaWB.KEY_WB_SHARE_MODEL));
        SinaWBShareActivity share = Robolectric.buildActivity(SinaWBShareActivity.class, toShareActivity).setup().get();

        Intent toWeb = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals(WeiboSdkWebActivity.class.getName(), toWeb.getComponent().getClassName());
        Activity web = Robolectric.buildActivity(WeiboSdkWebActivity.class, toWeb).setup().get();
        // Passes the code and intent that the web activity set as its result to the share
        // activity, as the system would when the web page closes.
        shadowOf(share).receiveResult(toWeb, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());

        assertTrue(share.isFinishing());
        assertEquals("[2:分享取消！]", results.results.toString());
    }

    /**
     * With the Weibo app installed, the share activity sends its request to that package. A
     * RESULT_OK answer whose error-code extra is ERR_FAIL is recorded as code 6, so the extra, not
     * the result code, decides the outcome.
     */
    @Test
    public void weiboAppsAnswersAreReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareTestSupport.install(activity, "com.sina.weibo");
        new ShareManager(activity, ShareTestSupport.link("tSina"), results).share();
        SinaWBShareActivity share = Robolectric.buildActivity(SinaWBShareActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        Intent toWeibo = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals("com.sina.weibo", toWeibo.getPackage());
        shadowOf(share).receiveResult(toWeibo, Activity.RESULT_OK,
                new Intent().putExtra(WbShareHandler.KEY_ERRCODE, WbShareHandler.ERR_FAIL));
        assertEquals("[6:分享失败！]", results.results.toString());
    }

    /**
     * A qq request with media type image that carries only link content fails with code 1 and
     * 参数错误. An unknown channel type fails with code 1 and 分享类型错误. Both are reported synchronously,
     * and neither opens a panel.
     */
    @Test
    public void requestsWithoutTheirContentOrWithAnUnknownChannelAreRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareWrapContentModel image = ShareTestSupport.link("qq");
        image.mediaType = "image";
        new ShareManager(activity, image, results).share();
        ShareTestSupport.Results unknown = new ShareTestSupport.Results();
        new ShareManager(activity, ShareTestSupport.link("facebook"), unknown).share();
        assertEquals("[1:参数错误]", results.results.toString());
        assertEquals("[1:分享类型错误]", unknown.results.toString());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
