package com.ximalaya.ting.android.hybridview.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Cross fades two icons.
 * <p>
 * The two icons are stacked above each other. By default the low icon is
 * fully opaque and the high icon is hidden. Calling {@link
 * #setCrossFadePercentage(int)} will cross fade between the two icons with the
 * given percentage. Implemented by changing the alpha of the two icons.
 */
public class CrossFadeIcon extends FrameLayout {

    /**
     * A percentage indicating to what extent the {@link #mHighLayerIcon} is
     * cross faded.
     * <p>
     * 0 means that the image will be the {@link #mLowLayerDrawable}
     * until updated. 100 for the {@link #mHighLayerDrawable}. The higher the
     * more opaque the {@link #mHighLayerIcon} is, the more transparent the
     * {@link #mLowLayerIcon} is.
     */
    protected int mFadePercent = 0;

    /**
     * This stores the value unclamped and does not update either layer; the alpha getters clamp it
     * when they next run.
     */
    public void setmFadePercent(int mFadePercent) {
        this.mFadePercent = mFadePercent;
    }

    /**
     * Low layer will be the src drawable.
     * Displayed at 100% mFadePercent = 0.
     */
    protected Drawable mLowLayerDrawable;

    /**
     * Low layer view. Displays the {@link #mLowLayerDrawable}.
     */
    protected ImageView mLowLayerIcon;

    /** The background of the low layer view. */
    protected Drawable mLowLayerBackground;

    /**
     * High layer will be the dst drawable.
     * Displayed at 100% mFadePercent = 100.
     */
    protected Drawable mHighLayerDrawable;

    /**
     * High layer view. Displays the {@link #mHighLayerDrawable}.
     */
    protected ImageView mHighLayerIcon;

    public CrossFadeIcon(Context context) {
        super(context);
        init(context, null);
    }

    public CrossFadeIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CrossFadeIcon(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mLowLayerIcon = new ImageView(context);
        mLowLayerIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        flp.gravity = Gravity.CENTER;
        mLowLayerIcon.setLayoutParams(flp);
        addView(mLowLayerIcon);

        mHighLayerIcon = new ImageView(context);
        mHighLayerIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        FrameLayout.LayoutParams flp2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        flp2.gravity = Gravity.CENTER;
        mHighLayerIcon.setLayoutParams(flp2);
        addView(mHighLayerIcon);
        // The high layer stays GONE until updateHighLayerAlpha runs, which sets it VISIBLE.
        mHighLayerIcon.setVisibility(View.GONE);

        // Attributes are read only outside the layout editor, so previews show empty layers.
        if (attrs != null && !isInEditMode()) {
            final TypedArray ta = context.obtainStyledAttributes(
                    attrs,
                    Styleable.getResourceDeclareStyleableIntArray(getContext(), "CrossFadeIcon"));

            // -1 means the attribute is absent; that layer is then left without a drawable.
            int lowLayerIconResId = ta.getResourceId(
                    Styleable.getStyleableFieldId(getContext(), "CrossFadeIcon_lowLayerIcon"), -1);
            int highLayerIconResId = ta.getResourceId(
                    Styleable.getStyleableFieldId(getContext(), "CrossFadeIcon_highLayerIcon"), -1);
            int lowLayerBackgroundResId = ta.getResourceId(
                    Styleable.getStyleableFieldId(getContext(), "CrossFadeIcon_lowLayerBackground"),-1);

            if (lowLayerIconResId != -1) {
                // Mutate so that alpha changes do not affect other users of the same drawable.
                mLowLayerDrawable = context.getResources().getDrawable(lowLayerIconResId).mutate();
                mLowLayerDrawable.setAlpha(255);
                mLowLayerIcon.setImageDrawable(mLowLayerDrawable);
            }
            if (highLayerIconResId != -1) {
                // Mutate so that alpha changes do not affect other users of the same drawable.
                mHighLayerDrawable = context.getResources().getDrawable(highLayerIconResId).mutate();
                // The high layer starts fully transparent.
                updateHighLayerAlpha(0);
                mHighLayerIcon.setImageDrawable(mHighLayerDrawable);
            }
            if (lowLayerBackgroundResId != -1) {
                // Mutate so that alpha changes do not affect other users of the same drawable.
                mLowLayerBackground = context.getResources().getDrawable(lowLayerBackgroundResId).mutate();
                mLowLayerBackground.setAlpha(255);
                mLowLayerIcon.setBackgroundDrawable(mLowLayerBackground);
            }

            // This runs only after all three attribute reads.
            ta.recycle();
        }
    }

    /**
     * Set cross fade percentage of two layers.
     * Value outside range 0~100 is trimmed.
     * 0 means perfect opaque for the low layer,
     * 100 means perfect opaque for the high layer.
     *
     * @param percentage  Intended cross fade percentage.
     */
    public void setCrossFadePercentage(int percentage) {
        // Values outside 0..100 are clamped, so 150 becomes 100 and -5 becomes 0.
        mFadePercent = Math.max(0, Math.min(percentage, 100));
        // The high alpha is derived from the same percentage, so the two alphas always add up to
        // 255.
        int alpha = getLowLayerAlpha();
        if (mLowLayerDrawable != null) {
            mLowLayerDrawable.setAlpha(alpha);
            mLowLayerIcon.setImageDrawable(mLowLayerDrawable);
            mLowLayerIcon.invalidate();
        }
        if (mLowLayerBackground != null) {
            mLowLayerBackground.setAlpha(alpha);
            mLowLayerIcon.setBackgroundDrawable(mLowLayerBackground);
        }
        if (mHighLayerDrawable != null) {
            // This also makes the high layer visible at 0%, drawn at alpha 0.
            updateHighLayerAlpha(255 - alpha);
        }
    }

    /** Shows the high layer with the given alpha. */
    protected void updateHighLayerAlpha(int alpha) {
        mHighLayerIcon.setVisibility(View.VISIBLE);
        mHighLayerDrawable.setAlpha(alpha);
        mHighLayerIcon.setImageDrawable(mHighLayerDrawable);
        mHighLayerIcon.invalidate();
        // The low layer's alpha changes in the same step, so it is redrawn too.
        mLowLayerIcon.invalidate();
    }

    /** Update high layer according to the {@link #mFadePercent}. */
    private void updateHighLayerAlpha() {
        updateHighLayerAlpha(getHighLayerAlpha());
    }

    /**
     * Set from a drawable res id.
     */
    public void setLowLayerIconResId(int resId) {
        mLowLayerDrawable = getContext().getResources().getDrawable(resId).mutate();
        // A new low icon takes the current fade alpha, so swapping it mid-fade keeps the blend.
        mLowLayerDrawable.setAlpha(getLowLayerAlpha());
        mLowLayerIcon.setImageDrawable(mLowLayerDrawable);
        mLowLayerIcon.invalidate();
    }

    /**
     * Set low layer background from a drawable res id.
     */
    public void setLowLayerIconBackground(int resId) {
        mLowLayerBackground = getContext().getResources().getDrawable(resId).mutate();
        // The new background is fully opaque whatever the fade is, until setCrossFadePercentage
        // runs again.
        mLowLayerBackground.setAlpha(255);
        mLowLayerIcon.setBackgroundDrawable(mLowLayerBackground);
    }

    /**
     * Clear the icon to empty background
     */
    public void clearLowLayerIconBackground() {
        // With the field null, later fades no longer touch the background.
        mLowLayerBackground = null;
        // Set the background to 100% transparent color
        mLowLayerIcon.setBackgroundColor(Color.parseColor("#00ffffff"));
        mLowLayerIcon.invalidate();
    }

    /**
     * Set from a drawable res id.
     */
    public void setHighLayerIconResId(int resId) {
        mHighLayerDrawable = getContext().getResources().getDrawable(resId).mutate();
        // This applies the current fade percentage to the new high icon and makes it visible.
        updateHighLayerAlpha();
    }

    private int getHighLayerAlpha() {
        // Float division keeps fractions, e.g. 37% gives (int)(0.37 * 255) = 94, and the low layer
        // gets 161.
        int result = (int) ((mFadePercent / 100f) * 255);
        // This clamp covers values stored through setmFadePercent, which skips the 0..100 clamp.
        return Math.max(0, Math.min(result, 255));
    }

    protected int getLowLayerAlpha() {
        return 255 - getHighLayerAlpha();
    }
}
