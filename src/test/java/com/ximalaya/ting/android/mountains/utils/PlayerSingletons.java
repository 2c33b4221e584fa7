package com.ximalaya.ting.android.mountains.utils;

import com.ximalaya.ting.android.mountains.pages.player.FakePlayerActivity;
import com.ximalaya.ting.android.mountains.widgets.floatView.FloatViewManager;
import com.ximalaya.ting.android.mountains.widgets.window.playerball.PlayerBallView;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerConfig;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * Robolectric keeps static fields from test to test while each test has a new application: the
 * player's singletons are dropped so that each test starts them on its own application.
 */
public final class PlayerSingletons {
    private PlayerSingletons() {
    }

    public static void reset() throws Exception {
        clear(XmPlayerManager.class, "sInstance");
        clear(XmPlayerConfig.class, "sInstance");
        clear(QFPlayerManager.class, "instance");
        clear(FakePlayerActivity.class, "instance");
        clear(PlayerBallView.class, "instance");
        clear(FloatViewManager.class, "instance");
        for (String name : new String[]{"cacheFloatView", "cacheInstances"}) {
            Field f = FloatViewManager.class.getDeclaredField(name);
            f.setAccessible(true);
            Object v = f.get(null);
            if (v instanceof Collection) ((Collection<?>) v).clear();
            if (v instanceof Map) ((Map<?, ?>) v).clear();
        }
    }

    /** Puts the device on wifi, so that the 4G notice stays away. */
    public static void useWifi() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) com.ximalaya.ting.android.mountains.MainApplication
                .getInstance().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
    }

    private static void clear(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
