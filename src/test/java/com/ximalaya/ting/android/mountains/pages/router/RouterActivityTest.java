package com.ximalaya.ting.android.mountains.pages.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.ximalaya.ting.android.mountains.MainApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import localserver.AppStateRule;

@RunWith(RobolectricTestRunner.class)
public class RouterActivityTest {
    @Rule
    public AppStateRule appState = new AppStateRule();

    private final MainApplication app = MainApplication.getInstance();

    /** Delivers a link to RouterActivity as the system would, and returns what it started. */
    private Intent open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Resolving through the package manager checks the manifest filter as well as the routing
        // code.
        assertEquals(RouterActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ActivityController<RouterActivity> controller = Robolectric.buildActivity(RouterActivity.class, view).setup();
        // RouterActivity finishes itself once it has dispatched the link.
        assertTrue(controller.get().isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void beforeInitialisationGoesToSplash() {
        // initPlatform was not called, so the link is not followed and the splash starts instead.
        Intent next = open("qting://courseDetail?id=3");
        assertEquals("com.ximalaya.ting.android.mountains.pages.splash.SplashActivity", next.getComponent().getClassName());
    }

    @Test
    public void redispatchesToTheRouteTableActivityWithParams() {
        app.initPlatform();
        Intent next = open("qting://courseDetail?id=3");
        assertEquals("com.ximalaya.ting.android.mountains.flutter.containers.ClassDetailsFlutterActivity",
                next.getComponent().getClassName());
        assertEquals("3", next.getStringExtra("id"));
        // The "__router" marker lets a re-dispatched intent be recognised later, which the last
        // test relies on.
        assertTrue(next.getBooleanExtra("__router", false));
    }

    @Test
    public void openLinksReachTheScreenTheirTypeNames() {
        app.initPlatform();
        // The url parameter is kept whole with its own "?x=1&y=2", so x and y stay inside the URL
        // rather than becoming separate parameters.
        Intent web = open("qting://open?msg_type=13&url=http://a.example/p?x=1&y=2");
        assertEquals("com.ximalaya.ting.android.mountains.pages.container.ContainerActivity", web.getComponent().getClassName());
        assertEquals("http://a.example/p?x=1&y=2", web.getStringExtra("url"));

        Intent rn = open("qting://open?msg_type=3&bundle=rn_setting&routeName=Setting");
        // msg_type 3 is rewritten as an rn link that carries bundle and routeName but not
        // msg_type.
        assertEquals("qting://rn?bundle=rn_setting&routeName=Setting", rn.getDataString());
        assertEquals("com.ximalaya.ting.android.mountains.pages.container.ContainerActivity", rn.getComponent().getClassName());

        Intent flutter = open("qting://open?msg_type=14&bundle=courseDetail&id=9");
        assertEquals("com.ximalaya.ting.android.mountains.flutter.containers.ClassDetailsFlutterActivity",
                flutter.getComponent().getClassName());
        assertEquals("9", flutter.getStringExtra("id"));
        // For msg_type 14, bundle names the route (courseDetail) and is not passed on as an extra,
        // while id 9 is.
        assertNull(flutter.getStringExtra("bundle"));
    }

    @Test
    public void aRedispatchedLinkIsNotRoutedAgain() {
        app.initPlatform();
        // The link matches no route, but because it is already marked nothing is started at all.
        Intent again = new Intent(Intent.ACTION_VIEW, Uri.parse("qting://nowhere")).putExtra("__router", true);
        Robolectric.buildActivity(RouterActivity.class, again).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
