/*
 * An animated image view. A drawable resource id, taken from the first attribute of the GifView
 * styleable or passed to setGifId, is turned into a resource URI and loaded through a Fresco
 * controller that plays the animation automatically once it loads.
 */
package com.ximalaya.ting.android.mountains.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ximalaya.qunfeng.R;

import javax.annotation.Nullable;

public class GifView extends SimpleDraweeView {

    public GifView(Context context) {
        super(context);
        init(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GifView);
            try {
                if (typedArray.hasValue(0)) {
                    // -1 is the fallback when the attribute is set but is not a resource
                    // reference; in that case nothing is loaded.
                    int gifId = typedArray.getResourceId(0, -1);
                    if (gifId != -1) {
                        setGifId(gifId);
                    }
                }

            } finally {
                typedArray.recycle();
            }
        }
    }

    /**
     * Each call builds a new controller and replaces the previous one, so a later id overrides the
     * value from XML.
     */
    public void setGifId(@DrawableRes int gifId) {
        Uri uri = UriUtil.getUriForResourceId(gifId);
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true);
        setController(builder.build());
    }
}
