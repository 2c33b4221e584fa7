/*
 * Checks the pop-up flow against a local server: a plan served for a page shows its pop-up
 * fragment within its limit, and native dialogs are held back or registered according to the
 * switch data served. serveOnePlan writes plan data on the server, asks FireworkApi to update, and
 * waits until its last-update time passes the value read before the update. await and settle both
 * advance Robolectric's main-looper clock and real time together, because the app's timers run on
 * the looper while server answers come from other threads. await fails after about 400 rounds.
 * settle just runs 20 rounds, for checks that something did not happen. The rule is per test, so
 * each test starts with an empty server log.
 */
package com.ximalaya.ting.android.firework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ximalaya.ting.android.firework.dialog.BaseDialog;
import com.ximalaya.ting.android.mountains.common.firework.FireworkManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import localserver.AnalyticsEndpoints;
import localserver.LocalServer;
import localserver.LocalServerRule;

@RunWith(RobolectricTestRunner.class)
public class FireworkApiTest {
    @Rule
    public LocalServerRule rule = new LocalServerRule();

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Bounded at 400 rounds of 25 ms, about 10 s, so a condition that never holds fails
        // instead of hanging.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)); // the app's clock moves on too
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)); // the app's clock moves on too
            Thread.sleep(25);
        }
    }

    /**
     * Scans the server log under its lock for any request whose path contains pathPart.
     */
    private boolean requested(String pathPart) {
        synchronized (rule.server.log) {
            for (LocalServer.Req r : rule.server.log) if (r.path.contains(pathPart)) return true;
        }
        return false;
    }

    /** One plan with one firework for a page, at most once a day there. */
    private void serveOnePlan(String page) throws InterruptedException {
        // The plan and firework windows open an hour before now and close an hour after, so both
        // are active while the test runs.
        long now = System.currentTimeMillis();
        // The location value is the page name that decides where the pop-up may show.
        AnalyticsEndpoints.putFireworkData(rule.server, FireworkManager.APP_ID, "{\"limitCount\":5,\"intervalMilliseconds\":0,"
                + "\"plans\":[{\"id\":1,\"name\":\"spring\",\"type\":1,\"status\":2,\"startAt\":" + (now - 3600000) + ",\"endAt\":" + (now + 3600000)
                + ",\"updateAt\":1,\"fireworks\":[{\"id\":11,\"name\":\"Spring sale\",\"startAt\":" + (now - 3600000)
                + ",\"expireMilliseconds\":7200000,\"jumpUrl\":\"qting://sale\",\"resource\":{\"url\":\"http://res.popup.example/a.png\",\"md5\":\"m1\"}}]}],"
                + "\"locations\":[{\"value\":\"" + page + "\",\"planIds\":[1],\"locationId\":3,\"limitCount\":1,\"intervalMilliseconds\":0}]}");
        long before = FireworkApi.getInstance().getLastUpdateTime();
        // The 5 ms pause makes the next update time strictly greater than before, even at
        // millisecond resolution.
        Thread.sleep(5);
        FireworkApi.getInstance().update(); // the app syncs its pop-up data again
        await(() -> FireworkApi.getInstance().getLastUpdateTime() > before);
    }

    @Test
    public void popUpShowsOnItsPageOnceWithinItsLimit() throws Exception {
        // The plan is placed on FragmentActivity, the very activity built next.
        serveOnePlan(FragmentActivity.class.getName());
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        await(() -> {
            // The pop-up counts as shown once its fragment, tagged "pop_fragment", is added, not
            // hidden and has a view.
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("pop_fragment");
            return f != null && !f.isHidden() && f.getView() != null;
        });
        // The pop-up also makes the firework container in the decor view visible.
        View container = activity.getWindow().getDecorView().findViewById(R.id.firework_container_id);
        assertEquals(View.VISIBLE, container.getVisibility());

        FireworkApi.getInstance().onBackPressed(activity); // the user closes it
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("pop_fragment") == null);
        controller.pause().resume(); // the page shows again: its one pop-up a day is used up
        // settle and not await, since the check is that no fragment appears.
        settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("pop_fragment"));
    }

    /**
     * Builds a dialog whose content view is tagged with its layout id, as the app's inflater would
     * tag it.
     */
    private static BaseDialog<?> dialogOf(FragmentActivity activity, int layout) {
        BaseDialog<?> dialog = new BaseDialog<>(activity);
        View content = LayoutInflater.from(activity).inflate(layout, null);
        // what the woven LayoutInflaterAgent marks on every inflated layout
        content.setTag(com.ximalaya.commonaspectj.R.id.common_key_mark_inflate_layout_name, layout);
        dialog.setContentView(content);
        return dialog;
    }

    @Test
    public void nativeDialogIsHeldBackWhenSwitchedOffAndRegisteredWhenUnknown() throws Exception {
        // Switch data is keyed by the MD5 of the layout name; view_alertdialog is served switched
        // off.
        AnalyticsEndpoints.putNativeDialog(rule.server, FireworkManager.APP_ID, Util.stringToMD5("view_alertdialog"), 0, false);
        // The plan is for another page, so the update runs but no pop-up competes with the dialogs
        // on this activity.
        serveOnePlan("com.example.OtherPage");
        FireworkApi.getInstance().syncNativeDialog();
        // Waits until the native-dialog data has been requested, then settles so its answer is
        // applied.
        await(() -> requested("/firework-portal/native/" + FireworkManager.APP_ID));
        settle();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        BaseDialog<?> off = dialogOf(activity, com.ximalaya.qunfeng.R.layout.view_alertdialog);
        off.show();
        // The switched-off layout is held back and never shows.
        assertFalse(off.isShowing());

        // This layout has no served entry, so it shows and is reported to the server's register
        // path.
        BaseDialog<?> unknown = dialogOf(activity, com.ximalaya.qunfeng.R.layout.trace_debug_menu_dialog);
        unknown.show();
        assertTrue(unknown.isShowing());
        assertTrue(FireworkApi.getInstance().isNtDialogIsShowing()); // no pop-up shows over it
        await(() -> requested("/firework-portal/native/register/"));
        unknown.dismiss();
        // Dismissing the dialog clears the flag that kept pop-ups away.
        assertFalse(FireworkApi.getInstance().isNtDialogIsShowing());
    }
}
