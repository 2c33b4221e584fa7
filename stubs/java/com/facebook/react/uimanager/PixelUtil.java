/* Stand-in for React Native's UI manager surface (the real one lays out through native Yoga). */
package com.facebook.react.uimanager;

import android.content.res.Resources;
import android.util.TypedValue;

public class PixelUtil {
    public static float toPixelFromDIP(double value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) value, Resources.getSystem().getDisplayMetrics());
    }
}
