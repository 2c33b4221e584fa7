/*
 * Draws a circular progress ring: a full circle as the track, with an arc in a second color on
 * top. The arc starts at the top, and its sweep is progress divided by max times 360 degrees.
 * Setting max or progress triggers a redraw.
 */
package com.ximalaya.ting.android.mountains.widgets.window.playerball;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.utils.BaseUtil;

public class PlayBallProgressBar extends View {

    /**
     * The default range of 0 to 100 makes progress a percentage.
     */
    private int max = 100;

    private int progress = 0;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int paddingWidth;


    /**
     * 必须加上这个默认的构造方法，在新添加的控件不知道调用哪个构造方法时你就默认系统会调用两个参数的构造方法，
     * 第一个是上下文：context，另一个参数是AttributeSet： attrs!!!
     */
    public PlayBallProgressBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayBallProgressBar(Context context) {
        this(context, null);
    }

    public PlayBallProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(ContextCompat.getColor(context, R.color.color_D8D8D8));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // 2 dp in pixels is both the stroke width and the inset of the circle and arc from the
        // view's edges.
        paddingWidth = BaseUtil.dp2px(context, 2.0F);
        paint.setStrokeWidth(paddingWidth);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Radius and centre come from the width alone, so the ring assumes a square view.
        int r = getWidth() / 2;
        // The color is reset on each draw because the same paint switches to the arc color below.
        paint.setColor(ContextCompat.getColor(getContext(), R.color.color_D8D8D8));
        // The radius is reduced by the stroke width so the stroke stays inside the view.
        canvas.drawCircle(r, r, r - paddingWidth, paint);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.color_EA6347));
        RectF oval = new RectF(
                paddingWidth,
                paddingWidth,
                getWidth() - paddingWidth,
                getWidth() - paddingWidth
        );
        // The double cast avoids integer division, e.g. progress 25 of max 100 gives 0.25 * 360 =
        // 90 degrees. Progress is not clamped to max.
        float sweepAngle = (float) (((double)progress / max) * 360);
        // In Android's clockwise angles, 270 degrees is twelve o'clock, so the arc grows clockwise
        // from the top. useCenter false draws only the stroke, with no wedge.
        canvas.drawArc(oval, 270, sweepAngle, false, paint);
    }
}
