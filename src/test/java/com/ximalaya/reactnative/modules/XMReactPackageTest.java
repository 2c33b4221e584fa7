/*
 * Calls the container's native modules through a CatalystInstance from the app's own pool, the way
 * JS calls them: callNativeMethod with the argument list, plus callback ids appended as JS appends
 * them. setUp starts the platform, registers a FakeJs listener and acquires the instance for a
 * bundle named "any". The listener then holds the callbacks by id and the calls toward JS modules,
 * which the tests assert on; tearDown removes it.
 */
package com.ximalaya.reactnative.modules;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.ximalaya.reactnative.FakeJs;
import com.ximalaya.reactnative.services.instance.ReactInstanceHub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The container's own modules, called as JS calls them, in an instance of the pool the app starts. */
@RunWith(RobolectricTestRunner.class)
public class XMReactPackageTest {
    /**
     * Shared through setUp; js.callback(id) and js.find read what native code sent back.
     */
    private final FakeJs js = new FakeJs();
    private Application app;
    private ReactInstanceManager manager;
    private CatalystInstance instance;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ((com.ximalaya.ting.android.mountains.MainApplication) app).initPlatform();
        CatalystInstance.addGlobalJSCallListener(js);
        // The React context is used at once, without waiting, so it must be ready when
        // acquireBundle returns.
        manager = ReactInstanceHub.getInstance().acquireBundle("any").getReactInstanceManager();
        instance = manager.getCurrentReactContext().getCatalystInstance();
    }

    @After
    public void tearDown() {
        CatalystInstance.removeGlobalJSCallListener(js);
    }

    @Test
    public void permissionsAndroidAnswersFromTheGrantedPermissions() {
        // Arguments are the permission, then ids 1 and 2 for the method's Promise resolve and
        // reject. The answer arrives as callback 1 with a boolean: false before granting; after
        // the grant, the call with ids 3 and 4 resolves true.
        instance.callNativeMethod("PermissionsAndroid", "checkPermission", JavaOnlyArray.of(Manifest.permission.CAMERA, 1, 2));
        assertEquals(false, js.callback(1).args.getBoolean(0));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        instance.callNativeMethod("PermissionsAndroid", "checkPermission", JavaOnlyArray.of(Manifest.permission.CAMERA, 3, 4));
        assertEquals(true, js.callback(3).args.getBoolean(0));
        // The name PermissionsAndroid is served by the container's XMPermissionsModule.
        assertTrue(instance.getNativeModule("PermissionsAndroid") instanceof XMPermissionsModule);
    }

    @Test
    public void pageOpensUrlsFromTheCurrentActivityAndTellsJsOfHostEvents() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Fetching the module before the host resumes lets it exist in time to receive the resume.
        instance.getNativeModule("Page"); // JS requires the module, which builds it
        // Resuming the host with this activity makes the module emit onResume through
        // RCTDeviceEventEmitter.emit, with the event name as the first argument.
        manager.onHostResume(activity, (DefaultHardwareBackBtnHandler) () -> { });
        FakeJs.Call resumed = js.find("RCTDeviceEventEmitter", "emit");
        assertNotNull(resumed);
        assertEquals("onResume", resumed.args.getString(0));

        // start with the URL and ids 1 and 2 resolves callback 1 with "0", and the activity
        // receives an intent whose data is that URL.
        instance.callNativeMethod("Page", "start", JavaOnlyArray.of("qting://rntest", 1, 2));
        assertEquals("0", js.callback(1).args.getString(0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("qting://rntest", started.getDataString());

        manager.onHostPause(activity);
        // The last call is checked because js.calls still holds the earlier onResume.
        assertEquals("onPause", js.calls.get(js.calls.size() - 1).args.getString(0));
    }

    @Test
    public void pageStartedForResultAnswersWithTheReturnedExtras() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.onHostResume(activity, (DefaultHardwareBackBtnHandler) () -> { });
        instance.callNativeMethod("Page", "startForResult", JavaOnlyArray.of("qting://rntest", 1, 2));
        // A result for request code 10000 is delivered with a string extra; callback 1 must then
        // resolve with a map of the returned extras.
        manager.onActivityResult(activity, 10000, Activity.RESULT_OK, new Intent().putExtra("result", "{\"ok\":1}"));
        assertEquals("{\"ok\":1}", js.callback(1).args.getMap(0).getString("result"));
    }

    @Test
    public void pageStartWithoutActivityRejects() {
        // No host resume here, so there is no current activity; the first callback must be the
        // reject id "2" with an error map whose code is EUNSPECIFIED.
        instance.callNativeMethod("Page", "start", JavaOnlyArray.of("qting://rntest", 1, 2));
        assertFalse(js.callbacks.isEmpty());
        assertEquals("2", js.callbacks.get(0).method);
        assertEquals("EUNSPECIFIED", js.callbacks.get(0).args.getMap(0).getString("code"));
    }

    /**
     * Builds a HashMap from alternating key and value arguments, e.g. map("type", "row") gives
     * {type=row}, and map() gives an empty map; keys must be Strings.
     */
    private static java.util.Map<String, Object> map(Object... pairs) {
        java.util.Map<String, Object> map = new java.util.HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void recyclerViewBindsEachRowsDataIntoItsTemplate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        com.facebook.react.ReactRootView root = new com.facebook.react.ReactRootView(activity);
        activity.setContentView(root);
        com.facebook.react.uimanager.UIManagerModule ui = instance.getNativeModule(com.facebook.react.uimanager.UIManagerModule.class);
        // Registers the root view with the UI manager to get the tag that the createView calls
        // attach views to.
        int rootTag = ui.addRootView(root);
        // a list with two item views of one template: the template's text view shows the row's title
        instance.callNativeMethod("UIManager", "createView", JavaOnlyArray.of(10, "RecyclerView", rootTag, map("cacheSize", 2)));
        for (int item : new int[]{20, 30}) {
            // Item views 20 and 30 share the template type "row"; each binding tells its child, 21
            // or 31, to take the row's "title" in place of the "__title__" placeholder in testID,
            // which the check below reads back as the view's tag.
            instance.callNativeMethod("UIManager", "createView", JavaOnlyArray.of(item, "RecyclerItemView", rootTag,
                    map("type", "row", "bindings", map("viewTag", item, "models", java.util.Arrays.asList(
                            map("viewTag", item + 1, "key", "title", "propName", "RCTView", "source", map("testID", "__title__")))))));
            instance.callNativeMethod("UIManager", "createView", JavaOnlyArray.of(item + 1, "RCTView", rootTag, map()));
            instance.callNativeMethod("UIManager", "setChildren", JavaOnlyArray.of(item, JavaOnlyArray.of(item + 1)));
        }
        // Children are attached bottom up: items under the list, then the list under the root.
        instance.callNativeMethod("UIManager", "setChildren", JavaOnlyArray.of(10, JavaOnlyArray.of(20, 30)));
        instance.callNativeMethod("UIManager", "setChildren", JavaOnlyArray.of(rootTag, JavaOnlyArray.of(10)));
        // Two rows of data, so each item view is expected to receive one title.
        instance.callNativeMethod("UIManager", "updateView", JavaOnlyArray.of(10, "RecyclerView",
                map("data", java.util.Arrays.asList(map("title", "first"), map("title", "second")))));

        // Measuring and laying out at 400 by 800, then idling the main looper, lets the list bind
        // rows to its item views. The titles are compared as a set because which item gets which
        // row is not fixed here.
        android.view.View list = ui.getUIImplementation().resolveView(10);
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(400, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        java.util.Set<Object> shown = new java.util.HashSet<>();
        shown.add(ui.getUIImplementation().resolveView(21).getTag());
        shown.add(ui.getUIImplementation().resolveView(31).getTag());
        assertEquals(new java.util.HashSet<Object>(java.util.Arrays.asList("first", "second")), shown);
        // Binding also sends onUpdateIndex through RCTEventEmitter.receiveEvent, whose second
        // argument is the event name.
        FakeJs.Call index = js.find("RCTEventEmitter", "receiveEvent");
        assertNotNull(index);
        assertEquals("onUpdateIndex", index.args.getString(1));
    }
}
