/*
 * Checks the config centre that the application starts: the groups it fetched at start-up from a
 * local server, the A/B override and cookie, the signature of its diff request, and how it handles
 * push messages. A class rule starts the server before the application, so the start-up update is
 * sent to it; serveGroups then puts the items and the A/B plan on that server. Both tests use the
 * ConfigureCenter singleton as the application left it. Neither starts an update itself; each
 * idles the main looper through MainLooper.idleUntil until the asynchronous update has landed.
 */
package com.ximalaya.ting.android.configurecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ximalaya.ting.android.configurecenter.base.IConfigureCenter;
import com.ximalaya.ting.android.encryptservice.EncryptUtil;
import com.ximalaya.ting.android.mountains.common.configurecenter.CreateSignatureFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import localserver.AnalyticsEndpoints;
import localserver.LocalServer;
import localserver.LocalServerRule;
import localserver.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class ConfigureCenterTest {
    /** Started before the app, so that its start-up update reaches the config host (https). */
    @ClassRule
    public static final LocalServerRule rule = new LocalServerRule();

    @BeforeClass
    public static void serveGroups() {
        // Items are put on the server by group and name; the flutter title item gets an A/B plan
        // below, so the test can tell the item's own value from the A/B value.
        AnalyticsEndpoints.putConfigItem(rule.server, "tob", "authEntireSwitch", "true", 1);
        AnalyticsEndpoints.putConfigItem(rule.server, "flutter", "pageSize", "20", 2);
        AnalyticsEndpoints.putConfigItem(rule.server, "flutter", "title", "Stories", 4);
        // The 9 given here is what comes back in the cookie asserted below as
        // x-mulehorse-bucketIds=9.
        AnalyticsEndpoints.putAbPlan(rule.server, 1, 9, "flutter", "title", "Stories B");
    }


    @Test
    public void groupsOfTheStartUpAnswerWithTheAbOverrideAndAPushUpdatesThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConfigureCenter center = ConfigureCenter.getInstance(); // started and updated by MainApplication
        // the A/B payload wins over the item
        MainLooper.idleUntil(() -> center.getInt("flutter", "pageSize", 0) == 20 && center.getAbTestCookie(app) != null
                && "Stories B".equals(center.getString("flutter", "title", null)));
        // The tob group comes from the same start-up answer as flutter, so the wait above also
        // covers it.
        assertTrue(center.getBool("tob", "authEntireSwitch", false));
        // getItemSetting returns the stored item, "Stories"; getString returned the A/B value,
        // "Stories B".
        assertEquals("Stories", center.getItemSetting("flutter", "title").getString());
        assertEquals("x-mulehorse-bucketIds=9", center.getAbTestCookie(app));
        // the diff is signed over the common elements and every param it sends
        LocalServer.Req diff;
        // The server thread appends to the log, so it is read under the log's own lock.
        synchronized (rule.server.log) {
            // findFirst().get() throws if no diff request was logged, which fails the test.
            diff = rule.server.log.stream().filter(r -> r.path.equals("/football-portal/diff2/batch")).findFirst().get();
        }
        Map<String, String> signed = new CreateSignatureFactory(app).getCommonSignatureElement();
        // The request's own query, signature included, is laid over the common elements.
        signed.putAll(diff.query);
        // The signature is taken out before re-signing, so the recomputed value covers the same
        // map the client signed.
        assertEquals(signed.remove("signature"), EncryptUtil.getInstance(app).getCommonSignature(app, signed));

        // The server now answers pageSize 50, and the push below names only the flutter group.
        AnalyticsEndpoints.putConfigItem(rule.server, "flutter", "pageSize", "50", 2);
        center.handlePushInfo(app, "{\"changeGroupNames\":[\"flutter\"]}");
        MainLooper.idleUntil(() -> center.getInt("flutter", "pageSize", 0) == 50);
        // The tob group is still present after an update that named only flutter.
        assertTrue(center.getBool("tob", "authEntireSwitch", false));
    }

    @Test
    public void anAbTestPushWithoutGroupsNotifiesTheCallbacks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConfigureCenter center = ConfigureCenter.getInstance();
        // Counts onUpdateSuccess calls so the waits below can poll a number.
        AtomicInteger updates = new AtomicInteger();
        center.registerConfigFetchCallback(new IConfigureCenter.ConfigFetchCallback() {
            @Override public void onUpdateSuccess() { updates.incrementAndGet(); }
            @Override public void onRequestError() { }
        });
        MainLooper.idleUntil(() -> updates.get() == 1); // the start-up update

        // The push has no changeGroupNames, only triggerABTestDiff, yet it must still end in a
        // second onUpdateSuccess.
        center.handlePushInfo(app, "{\"triggerABTestDiff\":true}");
        MainLooper.idleUntil(() -> updates.get() == 2);
    }
}
