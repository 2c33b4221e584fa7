/*
 * A text view whose typeface comes from an asset font, chosen either by the first attribute of the
 * CustomFontText styleable in XML or later by setTypeface(String).
 */
package com.ximalaya.ting.android.mountains.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.ximalaya.qunfeng.R;

public class CustomFontText extends AppCompatTextView {

    String fontName;

    public CustomFontText(Context context) {
        super(context);
        init(context, null);
    }

    public CustomFontText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomFontText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Loads assets/fonts/<fontName>, so "bold.ttf" reads fonts/bold.ttf; a missing or unreadable
     * file only prints the error and leaves the current typeface in place.
     */
    public void setTypeface(String fontName) {
        try {
            Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName);
            setTypeface(myTypeface);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void init(Context context, AttributeSet attrs) {
        // Only XML inflation supplies attrs; the array is recycled in finally whatever happens
        // inside.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFontText);
            try {
                if (typedArray.hasValue(0)) {
                    setTypeface(typedArray.getString(0));
                }
            } finally {
                typedArray.recycle();
            }
        }
    }
}
