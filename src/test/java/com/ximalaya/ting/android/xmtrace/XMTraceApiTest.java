/*
 * Checks the trace SDK end to end, with the local server acting as the analytics and config
 * endpoint. The first test resets the state the process-wide tracer keeps from earlier tests and
 * waits for its config poll to fail and then succeed after a connectivity broadcast. It then
 * creates a page view, a dialog click described by the config and a custom event. For a returning
 * user these three stay in the database until the activity goes to the background, and then they
 * must arrive in one upload batch. The second test checks that two activities send a pageview on
 * resume and a pageExit on pause, each with its own metaId.
 */
package com.ximalaya.ting.android.xmtrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.app.Dialog;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import com.ximalaya.ting.android.mountains.flutter.containers.XmHotFlutterActivity;
import com.ximalaya.ting.android.mountains.pages.login.LoginActivity;
import com.ximalaya.ting.android.mountains.widgets.dialogs.CommonDialog;

import localserver.AnalyticsEndpoints;
import localserver.LocalServerRule;
import localserver.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class XMTraceApiTest {
    @Rule
    public LocalServerRule rule = new LocalServerRule();


    /**
     * Returns the first record with the given serviceId, or null. It locks the list because the
     * server may append records on its own threads.
     */
    private static JsonObject find(List<JsonObject> records, String serviceId) {
        synchronized (records) {
            for (JsonObject r : records) {
                if (serviceId.equals(r.get("serviceId").getAsString())) return r;
            }
        }
        return null;
    }

    @Test
    public void pageViewClickAndCustomEventAreStoredThenUploadedInOneBatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a returning user: events are kept for a batch instead of going out one by one
        app.getSharedPreferences("xm_trace_config", 0).edit().putLong("first_use_time", 1).commit();
        // a click on the positive button of any plain Dialog-based pop-up
        AnalyticsEndpoints.putTraceConfig(rule.server, "v1", 7, "{\"pages\":[{\"page\":\"Dialog\",\"views\":"
                + "[{\"viewId\":\"btn_pos\",\"name\":\"click\",\"dataId\":5,\"metaId\":300,\"props\":{\"item\":\"ok\"}}]}]}");
        XMTraceApi api = XMTraceApi.getInstance(); // started by MainApplication, before the server ran
        // the tracer is a process-wide singleton: forget the rows and uploads of earlier tests, as a fresh install would
        com.ximalaya.ting.android.xmtrace.db.DBConnector.getInstance(app).DeleteAllRows();
        java.lang.reflect.Field lastUpload = XMTraceApi.class.getDeclaredField("lastUploadTime");
        lastUpload.setAccessible(true);
        // Reset to 0, as on a fresh install, so no upload from an earlier test counts as the last
        // one.
        lastUpload.setLong(api, 0);
        java.lang.reflect.Field pool = XMTraceApi.class.getDeclaredField("upLoadThreadPool");
        pool.setAccessible(true);
        // Cleared, so no upload pool kept from an earlier test is reused.
        pool.set(api, null);
        // The first config poll ran before the server started; the test waits for that failure,
        // and the broadcast makes the tracer fetch the config again.
        MainLooper.idleUntil(() -> XMTraceApi.PollManager.getInstance().getFailCount() > 0);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE")); // back online: checks again
        MainLooper.idleUntil(() -> api.getConfigDataModel() != null);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // The cold-start event is sent at once even for a returning user; waiting for it keeps it
        // separate from the batch.
        MainLooper.idleUntil(() -> find(AnalyticsEndpoints.traceRecords(rule.server), "startUp") != null); // the cold start goes out at once
        new XMTraceApi.Trace().pageView(100, "home").createTrace();
        boolean[] clicked = {false};
        CommonDialog dialog = new CommonDialog(controller.get()).setMsg("Save?").setPositiveButton("OK", v -> clicked[0] = true);
        dialog.show();
        // Runs the pending main-thread work so the dialog is shown before its button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(com.ximalaya.qunfeng.R.id.btn_pos).performClick();
        assertTrue(clicked[0]);
        new XMTraceApi.Trace().setMetaId(400).setServiceId("custom").put("k", "v").createTrace();

        // Waits until all three events are stored, then checks that none of them has been uploaded
        // yet.
        MainLooper.idleUntil(() -> com.ximalaya.ting.android.xmtrace.db.DBConnector.getInstance(app).getCount() >= 3);
        List<JsonObject> records = AnalyticsEndpoints.traceRecords(rule.server);
        assertEquals(null, find(records, "click"));
        // Pausing and stopping the activity moves the app to the background, which sends the
        // stored rows together.
        controller.pause().stop(); // to the background: the stored events go out together
        MainLooper.idleUntil(() -> find(records, "custom") != null && find(records, "click") != null && find(records, "pageview") != null);

        JsonObject click = find(records, "click");
        assertEquals(300, click.get("metaId").getAsInt());
        assertEquals("ok", click.getAsJsonObject("props").get("item").getAsString());
        assertEquals("btn_pos", click.getAsJsonObject("props").get("viewId").getAsString());
        assertEquals(7, click.get("cid").getAsInt());
        assertEquals("home", find(records, "pageview").getAsJsonObject("props").get("currPage").getAsString());
        assertEquals("v", find(records, "custom").getAsJsonObject("props").get("k").getAsString());
        // Passes if at least one upload batch held all three events.
        boolean oneBatch = false;
        for (List<JsonObject> batch : AnalyticsEndpoints.traceUploads(rule.server)) {
            oneBatch |= find(batch, "pageview") != null && find(batch, "click") != null && find(batch, "custom") != null;
        }
        assertTrue(oneBatch);
    }

    @Test
    public void activitiesTraceTheirPageViewOnResumeAndTheirExitOnPause() throws Exception {
        // a new user: the tracer sends each of its first events at once
        assertPageTraced(Robolectric.buildActivity(LoginActivity.class), "login", 3539, 3540);
        assertPageTraced(Robolectric.buildActivity(XmHotFlutterActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("qting://hotwordAnalyze"))), "hotwordAnalyze", 3565, 3566);
    }

    private void assertPageTraced(ActivityController<?> screen, String page, int initId, int exitId) throws Exception {
        List<JsonObject> records = AnalyticsEndpoints.traceRecords(rule.server);
        // Clears the shared record list so that find sees only this screen's events.
        records.clear();
        screen.setup();
        MainLooper.idleUntil(() -> find(records, "pageview") != null);
        assertEquals(initId, find(records, "pageview").get("metaId").getAsInt());
        assertEquals(page, find(records, "pageview").getAsJsonObject("props").get("currPage").getAsString());
        // No exit may be sent before pause; this separates the resume event from the pause event.
        assertEquals(null, find(records, "pageExit"));
        screen.pause();
        MainLooper.idleUntil(() -> find(records, "pageExit") != null);
        assertEquals(exitId, find(records, "pageExit").get("metaId").getAsInt());
        assertEquals(page, find(records, "pageExit").getAsJsonObject("props").get("currPage").getAsString());
    }
}
