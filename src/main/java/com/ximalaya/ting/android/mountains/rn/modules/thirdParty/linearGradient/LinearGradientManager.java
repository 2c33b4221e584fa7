/*
 * Passes gradient props from JS to LinearGradientView. Each is converted from the bridge's arrays
 * or maps into plain Java arrays and handed over, and the view redraws on every set.
 */
package com.ximalaya.ting.android.mountains.rn.modules.thirdParty.linearGradient;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * "BVLinearGradient": colors, optional stop locations, and start and end points {x, y} as
 * fractions of the view.
 */
public class LinearGradientManager extends SimpleViewManager<LinearGradientView> {

    @Override
    public String getName() {
        return "BVLinearGradient";
    }

    @Override
    protected LinearGradientView createViewInstance(ThemedReactContext reactContext) {
        return new LinearGradientView(reactContext);
    }

    @ReactProp(name = "colors")
    public void setColors(LinearGradientView view, ReadableArray colors) {
        // Each entry is read as an int colour; the view draws a gradient only for two or more.
        int[] values = new int[colors.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = colors.getInt(i);
        }
        view.setColors(values);
    }

    @ReactProp(name = "locations")
    public void setLocations(LinearGradientView view, ReadableArray locations) {
        // A null array, as when the prop is removed, clears the stops so the colours spread
        // evenly.
        float[] values = null;
        if (locations != null) {
            values = new float[locations.size()];
            for (int i = 0; i < values.length; i++) {
                // Doubles from JS are narrowed to float; [0, 0.3, 1] puts the middle of three
                // colours at 30%.
                values[i] = (float) locations.getDouble(i);
            }
        }
        view.setLocations(values);
    }

    @ReactProp(name = "startPoint")
    public void setStartPoint(LinearGradientView view, ReadableMap point) {
        // x and y are fractions of the view's width and height, not pixels.
        view.setStartPoint(new float[]{(float) point.getDouble("x"), (float) point.getDouble("y")});
    }

    @ReactProp(name = "endPoint")
    public void setEndPoint(LinearGradientView view, ReadableMap point) {
        view.setEndPoint(new float[]{(float) point.getDouble("x"), (float) point.getDouble("y")});
    }
}
