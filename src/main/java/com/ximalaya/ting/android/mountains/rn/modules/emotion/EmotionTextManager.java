/*
 * Lets JS show a plain TextView named "EmotionText", with its text, size in sp and colour set
 * through props.
 */
package com.ximalaya.ting.android.mountains.rn.modules.emotion;

import android.util.TypedValue;
import android.widget.TextView;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * "EmotionText": a text of comments and messages, with its text, size and colour from JS.
 */
public class EmotionTextManager extends SimpleViewManager<TextView> {

    @Override
    public String getName() {
        return "EmotionText";
    }

    @Override
    protected TextView createViewInstance(ThemedReactContext reactContext) {
        return new TextView(reactContext);
    }

    @ReactProp(name = "text")
    public void setText(TextView view, String text) {
        view.setText(text);
    }

    @ReactProp(name = "fontSize", defaultFloat = 14f)
    public void setFontSize(TextView view, float fontSize) {
        // Read in sp, so the size follows the user's font scale; a removed prop goes back to 14.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }

    /**
     * customType Color makes React Native turn the JS colour into an ARGB int; with no colour set,
     * 0xFF333333 is used.
     */
    @ReactProp(name = "color", defaultInt = 0xFF333333, customType = "Color")
    public void setColor(TextView view, int color) {
        view.setTextColor(color);
    }
}
