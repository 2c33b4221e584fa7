/*
 * Exposes PieChartView to React Native under the name RNTPieView, creating one view per component
 * instance and passing the outerRadius, innerRadius and pieParameters props straight to it.
 */
package com.ximalaya.ting.android.mountains.rn.modules.chart;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class PieChartViewManager extends SimpleViewManager<PieChartView> {

    private static final String NAME = "RNTPieView";

    public static final String OUTER_RADIUS = "outerRadius";
    public static final String INNER_RADIUS = "innerRadius";
    public static final String PIE_PARAMTERS = "pieParameters";




    @Override
    protected PieChartView createViewInstance(ThemedReactContext reactContext) {
        return new PieChartView(reactContext);
    }

    @ReactProp(name = OUTER_RADIUS)
    public void setOuterRadius(PieChartView view, float outerRadiusPercent) {
        view.setOutRadius(outerRadiusPercent);
    }

    /**
     * setInnerRadius divides by the stored outer radius, so the hole is sized against the intended
     * pie only if outerRadius has already been applied; otherwise the default of 0.3 is used.
     */
    @ReactProp(name = INNER_RADIUS)
    public void setInnerRadius(PieChartView view, float innerRadius) {
        view.setInnerRadius(innerRadius);
    }

    @ReactProp(name = PIE_PARAMTERS)
    public void setPieParamters(PieChartView view, ReadableArray array) {
        view.setPieParamters(array);
    }

    @Override
    public String getName() {
        return NAME;
    }

  
}
