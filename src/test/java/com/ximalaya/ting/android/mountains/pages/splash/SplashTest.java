/*
 * Tests SplashActivity as the launcher. It asks for the permissions it lacks. With them granted,
 * it fetches login parameters from the local server, stores them, initialises the app, and opens
 * login or main depending on whether an account is stored. Unusable answers leave the app
 * uninitialised, and a denied permission shows a dialog. launchGranted grants the permissions,
 * clears the server log, builds the splash and hands over to awaitOutcome, which polls for the
 * next started activity.
 */
package com.ximalaya.ting.android.mountains.pages.splash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.utils.LoginParamsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import localserver.AppStateRule;
import localserver.LocalServer;
import localserver.LocalServerRule;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Rule
    public AppStateRule appState = new AppStateRule();
    @Rule
    public LocalServerRule serverRule = new LocalServerRule();

    private final MainApplication app = MainApplication.getInstance();

    /**
     * Runs the main looper until the splash has handed on to another screen (returned), or for a
     * second after the server has answered it without that (null).
     */
    private Intent awaitOutcome() throws InterruptedException {
        // afterAnswer counts polling rounds since the server log first had an entry.
        int afterAnswer = 0;
        // The loop runs at most 200 rounds of 50 ms, about ten seconds, and ends after 20 rounds
        // once a request has been logged without a start. For example, with a request logged at
        // round 5, afterAnswer reaches 20 at round 24 and the loop ends.
        for (int i = 0; i < 200 && afterAnswer < 20; i++) {
            // Idling runs the main-looper tasks that the splash's background work posted.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            if (!serverRule.server.log.isEmpty()) {
                afterAnswer++;
            }
            // A real sleep is needed because the server answers on another thread, outside the
            // shadowed looper.
            Thread.sleep(50);
        }
        return null;
    }

    private Intent launchGranted() throws InterruptedException {
        shadowOf(app).grantPermissions(SplashActivity.PERMISSIONS);
        // Clearing the log makes afterAnswer count only this launch's requests, which matters when
        // one test launches several times.
        serverRule.server.log.clear();
        Robolectric.buildActivity(SplashActivity.class).setup();
        return awaitOutcome();
    }

    @Test
    public void theLauncherIsTheSplashAndAsksForThePermissionsItLacks() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        assertNotNull(controller.get().findViewById(com.ximalaya.qunfeng.R.id.splash_title));
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertNotNull(request);
        assertArrayEquals(SplashActivity.PERMISSIONS, request.requestedPermissions);
        // Without granted permissions the splash only asks for them and the app stays
        // uninitialised.
        assertFalse(app.isInit());
    }

    @Test
    public void storesServerLoginParamsThenOpensLoginWithoutAccount() throws Exception {
        Intent next = launchGranted();
        // The stored secret and key must equal the values the server handed out.
        assertEquals(serverRule.server.state.get("client_secret"), LoginParamsHelper.getAppSecret(app));
        assertEquals(serverRule.server.state.get("client_id"), LoginParamsHelper.getAppKey(app));
        assertTrue(app.isInit());
        assertEquals("qting://login", next.getData().toString());
        assertEquals("com.ximalaya.ting.android.mountains.pages.login.LoginActivity", next.getComponent().getClassName());
    }

    @Test
    public void opensMainWhenSignedIn() throws Exception {
        IAccountService<Account> account = ServiceManager.getInstance().getService("account");
        account.updateAccount(new Account(1001L));
        Intent next = launchGranted();
        assertEquals("com.ximalaya.ting.android.mountains.pages.main.MainActivity", next.getComponent().getClassName());
    }

    @Test
    public void unusableAnswersLeaveTheAppUninitialised() throws Exception {
        // Three unusable answers, each replacing the handler: ret 0 with empty data, a non-JSON
        // body, and HTTP 500. For each, no screen starts and the app stays uninitialised.
        serverRule.server.on("*", "/authorize/params", req -> LocalServer.Res.json("{\"ret\":0,\"data\":{}}"));
        assertNull(launchGranted());
        assertFalse(app.isInit());
        serverRule.server.on("*", "/authorize/params", req -> LocalServer.Res.json("not json"));
        assertNull(launchGranted());
        assertFalse(app.isInit());
        serverRule.server.on("*", "/authorize/params", req -> LocalServer.Res.json(500, "{}"));
        assertNull(launchGranted());
        assertFalse(app.isInit());
    }

    @Test
    public void deniedPermissionShowsTheTipInsteadOfStarting() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity activity = controller.get();
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so only the second permission is
        // denied.
        activity.onRequestPermissionsResult(SplashPresenter.ACTION_REQUEST_PERMISSION, SplashActivity.PERMISSIONS,
                new int[]{0, -1, 0});
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertFalse(app.isInit());
    }
}
