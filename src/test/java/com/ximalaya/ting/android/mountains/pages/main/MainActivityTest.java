/*
 * Tests the main screen of a signed-in user against the local server. The @Before method gets a
 * token pair, saves the token cookie, stores the account and starts the platform, so every test
 * begins where a finished login leaves off. Tests place study records or releases on the server
 * through MainEndpoints, launch MainActivity, then poll with await. They cover the study-record
 * drawer, the update dialog, the debug notification and the method calls Flutter sends on the
 * XMNativeView channel.
 */
package com.ximalaya.ting.android.mountains.pages.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.flutter.base.FlutterProvider;
import com.ximalaya.ting.android.mountains.pages.main.debug.DebugNativeActivity;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.utils.QFSharedPreferencesUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.view.FlutterNativeView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.AccountEndpoints;
import localserver.AppStateRule;
import localserver.LocalServerRule;
import localserver.MainEndpoints;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public AppStateRule appState = new AppStateRule();
    @Rule
    public LocalServerRule serverRule = new LocalServerRule();

    private final MainApplication app = MainApplication.getInstance();
    /**
     * One uid shared by the granted token, the stored account and the study records placed on the
     * server.
     */
    private static final long UID = 1001L;

    /** Signs the test user in as the login flow leaves it: token cookie and account. */
    @Before
    public void signIn() {
        String[] pair = AccountEndpoints.grant(serverRule.server, UID);
        // The cookie is the environment code followed by &_token= and the granted access token.
        QFSharedPreferencesUtil.getInstance(app).saveMainAppCookie(Environment.getEnvCode() + "&_token=" + pair[0]);
        IAccountService<Account> account = ServiceManager.getInstance().getService("account");
        account.updateAccount(new Account(UID));
        // Platform init runs after the cookie and account are stored.
        app.initPlatform();
    }

    /**
     * Polls up to 200 times, idling the looper and sleeping 25 ms each round, about five seconds,
     * then fails the test if the condition still does not hold.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void theDrawerListsTheStudyRecordsAndARecordOpensItsCourse() throws Exception {
        long now = System.currentTimeMillis();
        // Two records are placed one day (86 400 000 ms) apart. The drawer must show both, count
        // one as studying and one as complete, and list the newer one first.
        MainEndpoints.study(serverRule.server, UID, new MainEndpoints.Course(7, "Speaking", 12, 40, 1, now));
        MainEndpoints.study(serverRule.server, UID, new MainEndpoints.Course(8, "Writing", 10, 100, 1, now - 86_400_000L));
        MainActivity activity = launch();
        // Opening the menu is what loads the records, so the count is awaited only after this
        // call.
        activity.setMenuStatus(true);
        RecyclerView list = activity.findViewById(R.id.drawer_rv);
        await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("1", ((TextView) activity.findViewById(R.id.studying_tv)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.study_complete_tv)).getText().toString());

        // Row 0 is created and bound straight from the adapter, and its views are read from that
        // holder.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals("Speaking", ((TextView) row.itemView.findViewById(R.id.item_drawer_class_name)).getText().toString());
        // A record stamped now gets the title for today, and the progress text carries 40 as a
        // percentage.
        assertEquals("今天", ((TextView) row.itemView.findViewById(R.id.item_drawer_date_title)).getText().toString());
        assertEquals("已学习40%", ((TextView) row.itemView.findViewById(R.id.item_drawer_class_progress)).getText().toString());
        row.itemView.performClick();
        Intent course = shadowOf(activity).getNextStartedActivity();
        // The click routes to the course detail link with the record's id 7 and starts the Flutter
        // detail activity.
        assertEquals("qting://courseDetail?id=7", course.getDataString());
        assertEquals("com.ximalaya.ting.android.mountains.flutter.containers.ClassDetailsFlutterActivity",
                course.getComponent().getClassName());
    }

    @Test
    public void anOffShelfCourseDoesNotOpen() throws Exception {
        // Compared with the records above, the only change is 0 in the fifth place. The row then
        // shows the off-line image, and a click starts nothing.
        MainEndpoints.study(serverRule.server, UID, new MainEndpoints.Course(9, "Gone", 3, 10, 0, System.currentTimeMillis()));
        MainActivity activity = launch();
        activity.setMenuStatus(true);
        RecyclerView list = activity.findViewById(R.id.drawer_rv);
        await(() -> list.getAdapter().getItemCount() == 1);
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.off_line_img).getVisibility());
        row.itemView.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialog() throws Exception {
        // A release with its version, notes, forced flag off and a three-byte package. The dialog
        // shows the version and notes, and the ignore button is visible and closes it.
        MainEndpoints.release(serverRule.server, "9.9.9", "fixes", false, new byte[]{1, 2, 3});
        launch();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("9.9.9", ((TextView) dialog.findViewById(R.id.update_version)).getText().toString());
        assertEquals("fixes", ((TextView) dialog.findViewById(R.id.update_content)).getText().toString());
        View ignore = dialog.findViewById(R.id.ignore_update);
        assertEquals(View.VISIBLE, ignore.getVisibility());
        ignore.performClick();
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void aForcedUpdateCannotBeIgnored() throws Exception {
        // With the forced flag on, the ignore button is INVISIBLE and the dialog stays open.
        MainEndpoints.release(serverRule.server, "10.0.0", "must", true, new byte[]{1});
        launch();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.ignore_update).getVisibility());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void withoutARelease_noDialog() throws Exception {
        launch();
        // Waits until the server logs the latest-version request, then idles once more so any
        // reply has been handled before checking that no dialog is showing.
        await(() -> serverRule.server.log.stream().anyMatch(r -> r.path.startsWith("/api/versionConfig/latest/")));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
    }

    @Test
    public void theDebugNotificationOpensTheDebugScreen() throws Exception {
        launch();
        // Launching posts exactly one notification, and sending its content intent starts the
        // debug screen from the application context.
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        posted.get(0).contentIntent.send();
        assertEquals(DebugNativeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nativeViewOpensTheDrawerAndShowsTheSheetOverTheFlutterHome() throws Exception {
        MainActivity activity = launch();
        // Counts two study-record requests: one at launch and one made when the drawer opens.
        BooleanSupplier recordsFetched = () -> serverRule.server.log.stream().filter(r -> r.path.equals("/api/study/record")).count() == 2;
        await(() -> serverRule.server.log.stream().anyMatch(r -> r.path.equals("/api/study/record")));
        // The cached Flutter view's native view takes messages as if Dart sent them on
        // XMNativeView. Replies are collected in call order.
        FlutterNativeView dart = FlutterProvider.viewProvider().getCacheFlutterView(activity).getFlutterNativeView();
        List<Object> replies = new ArrayList<>();
        // the drawer opens, refetching the study records
        dart.handleMessageFromDart("XMNativeView", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("showHistoryDrawer", null)), replies::add);
        await(recordsFetched);

        dart.handleMessageFromDart("XMNativeView", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("showBottomSheet", "<b>Rules</b>")), replies::add);
        shadowOf(Looper.getMainLooper()).idle();
        // showHistoryDrawer replies with a null result, while showBottomSheet replies with the
        // success string and shows the HTML as plain text, so the tags are dropped.
        assertNull(StandardMethodCodec.INSTANCE.decodeEnvelope(replies.get(0)));
        assertEquals("成功", StandardMethodCodec.INSTANCE.decodeEnvelope(replies.get(1)));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("Rules", ((TextView) sheet.findViewById(R.id.content)).getText().toString());
    }
}
