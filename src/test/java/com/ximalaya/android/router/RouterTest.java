/*
 * Tests RouterCore: how buildUrl encodes parameters, the order in which registered interceptors
 * run, and what routing does for unknown hosts and for schemes outside the app's own. Interceptors
 * are registered through the static Router, so one registration stays in effect for the later
 * routes within a test.
 */
package com.ximalaya.android.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ximalaya.android.router.api.RouterCore;
import com.ximalaya.ting.android.mountains.MainApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import localserver.AppStateRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RouterTest {
    @Rule
    public AppStateRule appState = new AppStateRule();

    private final Context context = MainApplication.getInstance();

    @Test
    public void buildUrlEncodesValuesAndDropsEmptyPairs() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("url", "http://a.example/x?y=1");
        params.put("", "no key");
        params.put("gone", null);
        params.put("id", 7);
        // The url value is percent-encoded, the empty key and the null value are dropped, and 7
        // becomes "7". Each kept pair ends with "&", even the last. Null params give the bare
        // scheme and host with no "?".
        assertEquals("qting://web?url=http%3A%2F%2Fa.example%2Fx%3Fy%3D1&id=7&",
                RouterCore.getInstance().buildUrl("web", params));
        assertEquals("qting://main", RouterCore.getInstance().buildUrl("main", null));
    }

    @Test
    public void interceptorsRunBeforeAndAfterInStackOrder() {
        List<String> calls = new ArrayList<>();
        class Recording implements RouteInterceptor {
            final String name;

            Recording(String name) {
                this.name = name;
            }

            @Override
            public Intent beforeRoute(Context c, Intent intent) {
                calls.add("before " + name);
                return intent;
            }

            @Override
            public Intent afterRoute(Context c, Intent intent) {
                calls.add("after " + name);
                return intent;
            }
        }
        Router.registerInterceptors(java.util.Arrays.asList(new Recording("A"), new Recording("B")));
        Router.registerInterceptors(Collections.singletonList(new Recording("C")));
        // The "login" host resolves to the login activity's component.
        Intent routed = RouterCore.getInstance().route(context, Router.createIntent("login"));
        assertEquals("com.ximalaya.ting.android.mountains.pages.login.LoginActivity", routed.getComponent().getClassName());
        // C, registered later, runs first. before hooks run C, A, B and after hooks run in
        // reverse.
        assertEquals("[before C, before A, before B, after B, after A, after C]", calls.toString());

        // A before-interceptor that returns null blocks the route.
        Router.registerInterceptors(Collections.singletonList(new RouteInterceptor() {
            @Override
            public Intent beforeRoute(Context c, Intent intent) {
                return null;
            }

            @Override
            public Intent afterRoute(Context c, Intent intent) {
                return intent;
            }
        }));
        // The interceptor added last runs first, so its null from beforeRoute makes route return
        // null.
        assertNull(RouterCore.getInstance().route(context, Router.createIntent("main")));
    }

    @Test
    public void unknownHostsAndOtherSchemesKeepNoComponent() {
        Intent unknown = RouterCore.getInstance().route(context,
                new Intent(Intent.ACTION_VIEW, Uri.parse("qting://nowhere?k=v")));
        // An unknown host gets no component, but its query parameters are still copied into string
        // extras.
        assertNull(unknown.getComponent());
        assertEquals("v", unknown.getStringExtra("k"));

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.example/?k=v"));
        // An http intent comes back as the same object, with its query left out of the extras.
        assertSame(web, RouterCore.getInstance().route(context, web));
        assertNull(web.getStringExtra("k"));
    }
}
