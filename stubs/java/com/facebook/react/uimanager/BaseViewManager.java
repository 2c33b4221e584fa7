/* Stand-in for React Native's UI manager surface (the real one lays out through native Yoga). */
package com.facebook.react.uimanager;

import android.view.View;

import androidx.core.view.ViewCompat;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class BaseViewManager<T extends View, C extends LayoutShadowNode> extends ViewManager<T, C> {
    private static final Map<View, String> NATIVE_IDS = new WeakHashMap<>();

    public static String getNativeId(View view) {
        return NATIVE_IDS.get(view);
    }

    @ReactProp(name = "backgroundColor", defaultInt = 0, customType = "Color")
    public void setBackgroundColor(T view, int backgroundColor) {
        view.setBackgroundColor(backgroundColor);
    }

    @ReactProp(name = "transform")
    public void setTransform(T view, ReadableArray matrix) {
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setRotation(0);
        view.setScaleX(1);
        view.setScaleY(1);
        if (matrix == null) {
            return;
        }
        for (int i = 0; i < matrix.size(); i++) {
            ReadableMap transform = matrix.getMap(i);
            String type = transform.keySetIterator().nextKey();
            switch (type) {
                case "translateX": view.setTranslationX(PixelUtil.toPixelFromDIP(transform.getDouble(type))); break;
                case "translateY": view.setTranslationY(PixelUtil.toPixelFromDIP(transform.getDouble(type))); break;
                case "scale": view.setScaleX((float) transform.getDouble(type)); view.setScaleY((float) transform.getDouble(type)); break;
                case "scaleX": view.setScaleX((float) transform.getDouble(type)); break;
                case "scaleY": view.setScaleY((float) transform.getDouble(type)); break;
                case "rotate":
                case "rotateZ": view.setRotation(degrees(transform, type)); break;
                // Only translate, scale and rotate entries are handled here, so rotateX, rotateY,
                // perspective, skewX, skewY and matrix entries reach this throw in the stub, while
                // React Native's transform helper applies them.
                default: throw new IllegalArgumentException("Unsupported transform type: " + type);
            }
        }
    }

    private static float degrees(ReadableMap transform, String key) {
        if (transform.getType(key) == com.facebook.react.bridge.ReadableType.String) {
            String value = transform.getString(key);
            if (value.endsWith("rad")) {
                return (float) Math.toDegrees(Double.parseDouble(value.substring(0, value.length() - 3)));
            }
            return Float.parseFloat(value.endsWith("deg") ? value.substring(0, value.length() - 3) : value);
        }
        return (float) transform.getDouble(key);
    }

    @ReactProp(name = "opacity", defaultFloat = 1.f)
    public void setOpacity(T view, float opacity) {
        view.setAlpha(opacity);
    }

    @ReactProp(name = "elevation")
    public void setElevation(T view, float elevation) {
        ViewCompat.setElevation(view, PixelUtil.toPixelFromDIP(elevation));
    }

    @ReactProp(name = "zIndex")
    public void setZIndex(T view, float zIndex) {
        // Here zIndex becomes the view's Z through ViewCompat, which also changes its shadow;
        // React Native instead rounds zIndex and has the parent reorder the drawing of its
        // children, without setting Z.
        ViewCompat.setZ(view, zIndex);
    }

    @ReactProp(name = "renderToHardwareTextureAndroid")
    public void setRenderToHardwareTexture(T view, boolean useHWTexture) {
        view.setLayerType(useHWTexture ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, null);
    }

    @ReactProp(name = "testID")
    public void setTestId(T view, String testId) {
        view.setTag(testId);
    }

    @ReactProp(name = "nativeID")
    public void setNativeId(T view, String nativeId) {
        NATIVE_IDS.put(view, nativeId);
    }

    @ReactProp(name = "accessibilityLabel")
    public void setAccessibilityLabel(T view, String accessibilityLabel) {
        view.setContentDescription(accessibilityLabel);
    }

    /** "button" and "radiobutton" make accessibility services announce the view as one. */
    @ReactProp(name = "accessibilityComponentType")
    public void setAccessibilityComponentType(T view, String accessibilityComponentType) {
        final String className = "button".equals(accessibilityComponentType) ? android.widget.Button.class.getName()
                : accessibilityComponentType != null && accessibilityComponentType.startsWith("radiobutton")
                ? android.widget.RadioButton.class.getName() : null;
        view.setAccessibilityDelegate(className == null ? null : new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, android.view.accessibility.AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(className);
            }
        });
    }

    @ReactProp(name = "importantForAccessibility")
    public void setImportantForAccessibility(T view, String importantForAccessibility) {
        if (importantForAccessibility == null || importantForAccessibility.equals("auto")) {
            ViewCompat.setImportantForAccessibility(view, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        } else if (importantForAccessibility.equals("yes")) {
            ViewCompat.setImportantForAccessibility(view, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        } else if (importantForAccessibility.equals("no")) {
            ViewCompat.setImportantForAccessibility(view, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        } else if (importantForAccessibility.equals("no-hide-descendants")) {
            ViewCompat.setImportantForAccessibility(view, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    @ReactProp(name = "rotation")
    public void setRotation(T view, float rotation) {
        view.setRotation(rotation);
    }

    @ReactProp(name = "scaleX", defaultFloat = 1f)
    public void setScaleX(T view, float scaleX) {
        view.setScaleX(scaleX);
    }

    @ReactProp(name = "scaleY", defaultFloat = 1f)
    public void setScaleY(T view, float scaleY) {
        view.setScaleY(scaleY);
    }

    @ReactProp(name = "translateX", defaultFloat = 0f)
    public void setTranslateX(T view, float translateX) {
        view.setTranslationX(PixelUtil.toPixelFromDIP(translateX));
    }

    @ReactProp(name = "translateY", defaultFloat = 0f)
    public void setTranslateY(T view, float translateY) {
        view.setTranslationY(PixelUtil.toPixelFromDIP(translateY));
    }

    @ReactProp(name = "accessibilityLiveRegion")
    public void setAccessibilityLiveRegion(T view, String liveRegion) {
        if (liveRegion == null || liveRegion.equals("none")) {
            ViewCompat.setAccessibilityLiveRegion(view, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);
        } else if (liveRegion.equals("polite")) {
            ViewCompat.setAccessibilityLiveRegion(view, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
        } else if (liveRegion.equals("assertive")) {
            ViewCompat.setAccessibilityLiveRegion(view, ViewCompat.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
        }
    }
}
