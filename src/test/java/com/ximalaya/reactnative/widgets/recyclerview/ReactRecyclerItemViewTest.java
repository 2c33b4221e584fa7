/*
 * Builds a minimal UI stack by hand, without the app platform: a ReactApplicationContext on an
 * activity, a CatalystInstance, and a UIManagerModule with only the recycler item view manager and
 * the plain view manager. It creates an item view with tag 2 whose binding model targets child
 * view 3, binds a row, and checks that a fractional number in the binding's source reaches the
 * child whole.
 */
package com.ximalaya.reactnative.widgets.recyclerview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.UIImplementationProvider;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.view.ReactViewManager;
import com.ximalaya.reactnative.modules.viewmanagers.ReactRecyclerItemViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** An item view of a recycler list, built through the UI manager as JS builds it, bound to a row. */
@RunWith(RobolectricTestRunner.class)
public class ReactRecyclerItemViewTest {

    @Test
    public void aFractionalNumberInABindingReachesTheViewWhole() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(activity);
        // Registering the UI manager on this instance below is what routes
        // callNativeMethod("UIManager", ...) to ui.
        CatalystInstance instance = new CatalystInstance(null);
        context.initializeWithInstance(instance);
        UIManagerModule ui = new UIManagerModule(context, Arrays.<ViewManager>asList(new ReactRecyclerItemViewManager(), new ReactViewManager()),
                new UIImplementationProvider(), -1);
        instance.registerModule(ui);
        ReactRootView root = new ReactRootView(activity);
        activity.setContentView(root);
        int rootTag = ui.addRootView(root);
        // The binding's source sets opacity 0.5 on view 3; the row passed to bindData only has a
        // title, so any alpha change comes from the source.
        JavaOnlyMap bindings = JavaOnlyMap.of("viewTag", 2, "models", JavaOnlyArray.of(
                JavaOnlyMap.of("viewTag", 3, "key", "title", "source", JavaOnlyMap.of("opacity", 0.5))));
        instance.callNativeMethod("UIManager", "createView", JavaOnlyArray.of(2, "RecyclerItemView", rootTag, JavaOnlyMap.of("bindings", bindings)));
        instance.callNativeMethod("UIManager", "createView", JavaOnlyArray.of(3, "RCTView", rootTag, JavaOnlyMap.of()));
        instance.callNativeMethod("UIManager", "setChildren", JavaOnlyArray.of(2, JavaOnlyArray.of(3)));

        ((ReactRecyclerItemView) ui.getUIImplementation().resolveView(2)).bindData(JavaOnlyMap.of("title", "Morning"));
        // A delta of 0 demands exactly 0.5, so the value must not be rounded to a whole 0 or 1
        // along the way.
        assertEquals(0.5f, ui.getUIImplementation().resolveView(3).getAlpha(), 0f);
    }
}
