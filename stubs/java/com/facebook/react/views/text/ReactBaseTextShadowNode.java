/* Stand-in for React Native's views (only what the app's code relies on). */
package com.facebook.react.views.text;

import android.graphics.Typeface;

import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.ReactStylesDiffMap;

public abstract class ReactBaseTextShadowNode extends LayoutShadowNode {
    protected String mFontFamily;
    protected Typeface mTypeface;

    @Override
    public void updateProperties(ReactStylesDiffMap props) {
        if (props.hasKey("fontFamily")) {
            mFontFamily = props.getString("fontFamily");
        }
        super.updateProperties(props);
    }

    /** In-house build only: looks the font family up through the font provider now. */
    public void setCustomTypefaceByNative() {
        if (mFontFamily == null || getThemedContext() == null) {
            return;
        }
        Typeface typeface = ReactFontManager.getInstance().getTypeface(
                getThemedContext().getReactApplicationContext(), mFontFamily, Typeface.NORMAL);
        if (typeface != mTypeface) {
            mTypeface = typeface;
            markUpdated();
        }
    }
}
