/*
 * Registers BarChartView for React Native as RNTBarView. The barUnit and barParameters props are
 * handed as arrays straight to the view, which does the drawing.
 */
package com.ximalaya.ting.android.mountains.rn.modules.chart;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * The bar chart for JS: the unit labels down the side and one bar per parameter entry.
 */
public class BarChartViewManager extends SimpleViewManager<BarChartView> {
    private static final String NAME = "RNTBarView";
    /**
     * These strings are the prop keys that JS sets; renaming one here must be matched there.
     */
    public static final String BAR_UNIT = "barUnit";
    public static final String BAR_PARAMETERS = "barParameters";

    @Override
    protected BarChartView createViewInstance(ThemedReactContext reactContext) {
        return new BarChartView(reactContext);
    }

    @ReactProp(name = BAR_UNIT)
    public void setBarUnit(BarChartView view, ReadableArray array) {
        // The array reaches the view as received, with no check here.
        view.setBarUnit(array);
    }

    @ReactProp(name = BAR_PARAMETERS)
    public void setBarParameters(BarChartView view, ReadableArray array) {
        view.setBarParameters(array);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
