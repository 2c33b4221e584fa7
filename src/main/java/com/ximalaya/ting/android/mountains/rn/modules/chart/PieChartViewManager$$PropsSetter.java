/*
 * Applies React Native props to a PieChartView by name, routing each key to the matching
 * PieChartViewManager setter and supplying a default when the value is absent. The three chart
 * props reach the manager's own methods, and the rest go to view setters the manager inherits from
 * its React Native base class. getProperties reports the name and JavaScript-side type of every
 * prop that setProperty handles, so both lists must change together when a prop is added.
 */
package com.ximalaya.ting.android.mountains.rn.modules.chart;

import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

public class PieChartViewManager$$PropsSetter implements ViewManagerPropertyUpdater.ViewManagerSetter<PieChartViewManager, PieChartView> {

    @Override
    public void setProperty(PieChartViewManager manager, PieChartView node, String key, ReactStylesDiffMap value) {

        // Keys that are not listed fall through with no effect, so a prop missing from this switch
        // is silently ignored.
        switch(key) {

            case "pieParameters":
                manager.setPieParamters(node, value.getArray(key));
                break;
            case "outerRadius":
                // Absent radii default to 0; an outerRadius of 0 makes setOutRadius pad each side
                // by (1 - 0) * 100 / 2 = 50.
                manager.setOuterRadius(node, value.getFloat(key, 0.0f));
                break;
            case "innerRadius":
                manager.setInnerRadius(node, value.getFloat(key, 0.0f));
                break;
            case "accessibilityComponentType":
                manager.setAccessibilityComponentType(node, value.getString(key));
                break;
            case "accessibilityLabel":
                manager.setAccessibilityLabel(node, value.getString(key));
                break;
            case "elevation":
                manager.setElevation(node, value.getFloat(key, 0.0f));
                break;
            case "testID":
                manager.setTestId(node, value.getString(key));
                break;
            case "renderToHardwareTextureAndroid":
                manager.setRenderToHardwareTexture(node, value.getBoolean(key, false));
                break;
            case "accessibilityLiveRegion":
                manager.setAccessibilityLiveRegion(node, value.getString(key));
                break;
            case "rotation":
                manager.setRotation(node, value.getFloat(key, 0.0f));
                break;
            case "transform":
                manager.setTransform(node, value.getArray(key));
                break;
            case "zIndex":
                manager.setZIndex(node, value.getFloat(key, 0.0f));
                break;
            case "opacity":
                // Opacity and both scales default to 1, so an unset value leaves the view at its
                // normal look, while the other numeric props default to 0.
                manager.setOpacity(node, value.getFloat(key, 1.0f));
                break;
            case "backgroundColor":
                // An unset background color becomes 0, which as an ARGB value is fully
                // transparent.
                manager.setBackgroundColor(node, value.getInt(key, 0));
                break;
            case "scaleX":
                manager.setScaleX(node, value.getFloat(key, 1.0f));
                break;
            case "importantForAccessibility":
                manager.setImportantForAccessibility(node, value.getString(key));
                break;
            case "translateY":
                manager.setTranslateY(node, value.getFloat(key, 0.0f));
                break;
            case "translateX":
                manager.setTranslateX(node, value.getFloat(key, 0.0f));
                break;
            case "scaleY":
                manager.setScaleY(node, value.getFloat(key, 1.0f));
                break;
            case "nativeID":
                manager.setNativeId(node, value.getString(key));
                break;
        }
    }

    @Override
    public void getProperties(Map<String, String> props) {

        // Types here describe the JavaScript side of each prop: Array, number, String, boolean or
        // Color.
        props.put("pieParameters", "Array");

        props.put("outerRadius", "number");

        props.put("innerRadius", "number");

        props.put("accessibilityComponentType", "String");

        props.put("accessibilityLabel", "String");

        props.put("elevation", "number");

        props.put("testID", "String");

        props.put("renderToHardwareTextureAndroid", "boolean");

        props.put("accessibilityLiveRegion", "String");

        props.put("rotation", "number");

        props.put("transform", "Array");

        props.put("zIndex", "number");

        props.put("opacity", "number");

        props.put("backgroundColor", "Color");

        props.put("scaleX", "number");

        props.put("importantForAccessibility", "String");

        props.put("translateY", "number");

        props.put("translateX", "number");

        props.put("scaleY", "number");

        props.put("nativeID", "String");


    }
}
