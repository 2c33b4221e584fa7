/*
 * Image view that darkens while pressed and can force a square size. A touch down adds the overlay
 * and an up or cancel removes it. Rectangle and circle types keep a semi-transparent black Paint
 * that onDraw paints over the image. The irregular type instead puts a gray multiply filter on the
 * drawable, or on the background when there is no drawable. The type and the square option come
 * from XML attributes or setImageType.
 */
package com.ximalaya.ting.android.mountains.utils.share;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.IntDef;
import androidx.appcompat.widget.AppCompatImageView;

import com.ximalaya.qunfeng.R;

public class TouchableImageView extends AppCompatImageView {

    @IntDef({ImageTypeRectangle, ImageTypeCircle, ImageTypeIrregular})
    @interface TouchableImageViewImageType {
    }

    public static final int ImageTypeRectangle = 0;
    public static final int ImageTypeCircle = 1;
    public static final int ImageTypeIrregular = 2;

    /**
     * Non-null only while a rectangle or circle view is pressed; onDraw checks it to decide
     * whether to paint the overlay.
     */
    private Paint mPaint;
    @TouchableImageViewImageType
    private int mImageType = ImageTypeRectangle;
    private boolean isSquare = false;

    public TouchableImageView(Context context) {
        super(context);
    }

    public TouchableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TouchableImageView);
        try {
            isSquare = typedArray.getBoolean(R.styleable.TouchableImageView_isSquare, false);
            // Any value other than the three constants falls back to rectangle, so mImageType
            // holds a declared type after this constructor.
            int type = typedArray.getInt(R.styleable.TouchableImageView_imageType, ImageTypeRectangle);
            if (type == ImageTypeRectangle) {
                mImageType = ImageTypeRectangle;
            } else if (type == ImageTypeCircle) {
                mImageType = ImageTypeCircle;
            } else if (type == ImageTypeIrregular) {
                mImageType = ImageTypeIrregular;
            } else {
                mImageType = ImageTypeRectangle;
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            typedArray.recycle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Other actions such as ACTION_MOVE leave the overlay as it is; returning super's result
        // keeps normal click handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setShadow();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeShadow();
                break;
        }
        return super.onTouchEvent(event);
    }

    private void removeShadow() {
        switch (mImageType) {
            case ImageTypeRectangle:
            case ImageTypeCircle:
                mPaint = null;
                invalidate();
                break;
            case ImageTypeIrregular:
                // Mirrors setShadow's lookup so the filter is cleared on the same drawable or
                // background it was set on.
                Drawable drawable = getDrawable();
                if (drawable == null) {
                    drawable = getBackground();
                }
                if (drawable != null) {
                    drawable.clearColorFilter();
                }
                break;
        }
    }

    private void setShadow() {
        switch (mImageType) {
            case TouchableImageView.ImageTypeRectangle:
            case TouchableImageView.ImageTypeCircle:
                mPaint = new Paint();
                mPaint.setColor(Color.BLACK);
                // Alpha 100 out of 255 gives black at roughly 39% opacity over the image.
                mPaint.setAlpha(100);
                invalidate();
                break;
            case TouchableImageView.ImageTypeIrregular:
                Drawable drawable = getDrawable();
                if (drawable == null) {
                    drawable = getBackground();
                }
                if (drawable != null) {
                    drawable.setColorFilter(Color.parseColor("#CCCCCC"), PorterDuff.Mode.MULTIPLY);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mPaint != null) {
            if (mImageType == ImageTypeCircle) {
                // The radius uses integer division of the width; for example, a 101-pixel-wide
                // view gets center x 50.5 and radius 50.
                canvas.drawCircle(1.0f * getWidth() / 2,
                        1.0f * getHeight() / 2,
                        getWidth() / 2, mPaint);
            } else {
                canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
            }
        }

    }

    @TouchableImageView.TouchableImageViewImageType
    public int getImageType() {
        return mImageType;
    }

    /**
     * Neither redraws nor clears an active overlay; the new type applies at the next shadow
     * change.
     */
    public void setImageType(@TouchableImageViewImageType int type) {
        mImageType = type;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with default sizes, then forces both specs to EXACTLY the measured width; for
        // example, 300 wide and 500 tall becomes 300×300.
        if (isSquare) {
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0,
                    heightMeasureSpec));
            int childWidthSize = getMeasuredWidth();
            int childHeightSize = getMeasuredHeight();
            // 高度和宽度一样
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
