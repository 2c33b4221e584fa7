/*
 * Checks ReactInstancePool's hand-out rules. take gives an instance for a bundle and release
 * returns it, and a released instance is reused for the same name and version until a newer
 * version, the pool's limit or trim destroys it. setUp initialises ReactNativeApi because the pool
 * builds real React instances. Destruction is observed as the holder's current React context
 * becoming null once the main looper has idled.
 */
package com.ximalaya.reactnative.services.instance;

import android.app.Application;
import android.os.Looper;

import com.ximalaya.reactnative.ReactNativeApi;
import com.ximalaya.reactnative.ReactNativeConfig;
import com.ximalaya.reactnative.bundle.Bundle2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** How the pool hands out, keeps and drops React instances. */
@RunWith(RobolectricTestRunner.class)
public class ReactInstancePoolTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ReactNativeApi.init(new ReactNativeConfig.Builder(app, "test", "rn").setProduction(false)
                .setPackages(new ArrayList<>()).build());
    }

    private static Bundle2 bundle(String name, String version) {
        // Only name and version vary between the bundles these tests use.
        return new Bundle2(name, version, "index.bundle", null, "", false, true);
    }

    private static boolean destroyed(ReactInstanceHolder holder) {
        // Idles the main looper first so that destruction work posted there has run before the
        // context is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return holder.getReactInstanceManager().getCurrentReactContext() == null;
    }

    @Test
    public void releasedInstancesServeTheirBundleAgainUntilANewerVersionOrTheLimitDropsThem() {
        // The pool keeps at most two released instances, as the eviction below shows.
        ReactInstancePool pool = new ReactInstancePool(2);
        ReactInstanceHolder a1 = pool.take(bundle("a", "1.0.0"));
        pool.release(a1);
        assertSame(a1, pool.take(bundle("a", "1.0.0")));
        pool.release(a1);

        // a newer version of the same bundle replaces the older instance
        ReactInstanceHolder a2 = pool.take(bundle("a", "2.0.0"));
        assertNotSame(a1, a2);
        pool.release(a2);
        assertTrue(destroyed(a1));

        // beyond the limit the least recently released instance goes
        ReactInstanceHolder b = pool.take(bundle("b", "1.0.0"));
        ReactInstanceHolder c = pool.take(bundle("c", "1.0.0"));
        pool.release(b);
        pool.release(c);
        assertTrue(destroyed(a2));
        assertFalse(destroyed(b));
        assertSame(c, pool.take(bundle("c", "1.0.0")));
    }

    @Test
    public void trimDestroysAnInstanceWhoseBundleIsNoLongerStored() {
        ReactInstancePool pool = new ReactInstancePool(2);
        ReactInstanceHolder gone = pool.take(bundle("gone", "1.0.0"));
        pool.release(gone);
        // No stored bundle has this name, so trim destroys the instance, and the next take must
        // build a new holder.
        pool.trim();
        assertTrue(destroyed(gone));
        assertNotSame(gone, pool.take(bundle("gone", "1.0.0")));
    }
}
