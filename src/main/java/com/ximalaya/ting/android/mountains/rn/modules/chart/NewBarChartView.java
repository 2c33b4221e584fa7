/*
 * A custom view that draws a horizontally scrollable bar chart: dashed guide lines labeled from
 * barUnits, then one bar with rounded top corners per BarEntry, with six slot widths across the
 * inner area. Each onDraw recomputes 10% paddings and clamps the scroll offset. It also rebuilds
 * two lists that parallel the entries: bar rects in unscrolled canvas space and hit rects in view
 * space. onTouchEvent uses the lists from the last draw to find the tapped bar and report it
 * through OnBarTouchCallback. Horizontal drags shift offsetX and hide the popup. A 300 ms animator
 * drives percent from 0 to 1 so bars grow after each setBarParameters.
 */
package com.ximalaya.ting.android.mountains.rn.modules.chart;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.ximalaya.ting.android.mountains.utils.BaseUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义柱状图
 *
 */
public class NewBarChartView extends View {
    /**
     * Slot count across the inner width; itemWidth is the inner width divided by this, whatever
     * the number of entries.
     */
    private int maxShowCount = 6;
    /**
     * barCharts and touchRect share indices with entries and are rebuilt on every draw.
     */
    private List<Rect> barCharts = new ArrayList<>();
    private List<Rect> touchRect = new ArrayList<>();
    private List<BarEntry> entries = new ArrayList<>();
    private List<String> barUnits = new ArrayList<>();

    private Paint linePaint;
    private Paint textPaint;
    private Paint barPaint;

    private int topOrBottomPadding;
    private int leftOrRightPadding;
    private int itemWidth;
    private ValueAnimator animator;
    /**
     * Animation progress from 0 to 1; it starts at 0, so bars are flat until the animator runs.
     */
    private float percent;
    private BarEntry showingEntry;
    /**
     * Set when the bar already showing is tapped again, so the following ACTION_UP hides the
     * popup.
     */
    private boolean isShouldDismiss;
    private Rect bounds = new Rect();

    private int height;
    private int width;
    private int centerLeftPadding = 0;

    private OnBarTouchCallback onBarTouchCallback;

    public void setOnBarTouchCallback(OnBarTouchCallback onBarTouchCallback) {
        this.onBarTouchCallback = onBarTouchCallback;
    }

    /**
     * 水平偏移量
     */
    private int offsetX;
    private float lastX;
    private float lastY;
    private float nowX;
    private float nowY;


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float y = event.getY();

                lastX = x;
                lastY = y;

                //谁被点了
                int size = touchRect.size();
                for (int i = 0; i < size; i++) {
                    // The x test also rejects touches in the side padding bands, where bars
                    // scrolled under the clip are not visible.
                    if (touchRect.get(i).contains((int) x, (int) y)
                            && x >= leftOrRightPadding && x < width - leftOrRightPadding) {
                        // Top comes from the unscrolled bar rect, which needs no shift because
                        // scrolling is horizontal. X is the hit rect center, which already
                        // includes offsetX.
                        float top = barCharts.get(i).top;
                        if (onBarTouchCallback != null) {
                            // A repeat tap still calls showEntry. The toggle below then lets
                            // ACTION_UP hide the popup, so tapping the same bar twice hides it.
                            onBarTouchCallback.showEntry(entries.get(i), touchRect.get(i).centerX(), top);
                            if (showingEntry == entries.get(i)) {
                                isShouldDismiss = true;
                                showingEntry = null;
                            } else {
                                showingEntry = entries.get(i);
                                isShouldDismiss = false;
                            }
                        }
                        break;
                    }
                }
                // Consuming ACTION_DOWN is what makes the later MOVE and UP events arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                nowX = event.getX();
                nowY = event.getY();
                // Mostly vertical moves return before disallowing interception, so the parent can
                // still scroll vertically.
                if (Math.abs(nowX - lastX) < Math.abs(nowY - lastY)) {
                    break;
                }
                //让当前view的父容器不拦截点击事件
                getParent().requestDisallowInterceptTouchEvent(true);

                //累加水平偏移量
                offsetX = offsetX + (int) (nowX - lastX);

                //如果滑动距离过大,则标记视图消失
                if (Math.abs(nowX - lastX) > 5) {
                    // The 5 px threshold applies to the delta of a single move event, not to the
                    // total drag distance.
                    if (onBarTouchCallback != null) {
                        onBarTouchCallback.dismissMarkView();
                        // Clearing showingEntry means the next tap on that bar shows it again
                        // instead of toggling it off.
                        showingEntry = null;
                    }
                }


                lastX = nowX;
                lastY = nowY;

                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                //让当前view的父容器继续拦截点击事件
                getParent().requestDisallowInterceptTouchEvent(false);

                // Only a repeat tap on the shown bar hides the popup on release; a first tap
                // leaves it visible.
                if (onBarTouchCallback != null && isShouldDismiss) {
                    onBarTouchCallback.dismissMarkView();
                }

                break;
        }

        return true;
    }

    public NewBarChartView(Context context) {
        this(context, null);
    }

    public NewBarChartView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewBarChartView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.GRAY);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);
        // Guide lines are dashed with 4 px on and 4 px off.
        linePaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));


        textPaint = new Paint();
        textPaint.setTextSize(BaseUtil.dp2px(context, 10));
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);


        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setStyle(Paint.Style.FILL);

        // Each frame stores the animated value in percent and redraws, so bar tops move from the
        // axis up to their target.
        animator = ValueAnimator.ofFloat(0, 1).setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                percent = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }


    public void setBarParameters(List<BarEntry> barEntries) {
        // Keeps the caller's list itself rather than a copy.
        this.entries = barEntries;
        // Restarting means every new data set regrows the bars from the axis.
        if (animator.isRunning()) {
            animator.cancel();
        }
        animator.start();
        invalidate();
    }


    public void setBarUnits(List<String> barUnits) {
        this.barUnits = barUnits;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Cached because touch handling reads width between draws.
        height = getMeasuredHeight();
        width = getMeasuredWidth();

        // For example, width 600 gives padding 60, inner width 480 and itemWidth 80.
        leftOrRightPadding = (int) (getWidth() * (0.1f));
        topOrBottomPadding = (int) (getHeight() * (0.1f));

        drawLines(canvas);
        drawRect(canvas);
    }

    private void drawRect(Canvas canvas) {
        barCharts.clear();
        touchRect.clear();
        canvas.save();
        itemWidth = (getWidth() - leftOrRightPadding * 2) / maxShowCount;
        // Fewer bars than slots are centered. With width 600 and 3 entries, (480 - 240) / 2 gives
        // centerLeftPadding 120.
        if (maxShowCount > entries.size()) {
            centerLeftPadding = (int) (((getWidth() - leftOrRightPadding * 2) - itemWidth * entries.size()) / 2F);
        } else {
            centerLeftPadding = 0;
        }

        //1.绘图区域
        canvas.clipRect(leftOrRightPadding, topOrBottomPadding, width - leftOrRightPadding, height);
        //2.绘图区域偏移

        //真实区域的可滑动量 = 真实需要绘制的区域*单个柱图的宽度 - 能容纳的柱图*单个柱状图的宽度
        int minOffsetX = 0;
        // The clip above hides bars in the side padding. Only extra bars make room to scroll: 8
        // entries at itemWidth 80 give minOffsetX -160, two slots to the left.
        if (entries.size() > maxShowCount) minOffsetX = -itemWidth * (entries.size() - maxShowCount);

        //滑动限制
        if (offsetX < minOffsetX) {
            // Keeps offsetX between minOffsetX and 0, so the first bar never moves right of its
            // slot.
            offsetX = minOffsetX;
        } else if (offsetX > 0) {
            offsetX = 0;
        }
        // Drawing rects stay in unscrolled coordinates because of this translate; hit rects add
        // offsetX themselves.
        canvas.translate(offsetX, 0);


        // 纵轴的实际长度
        float realHeight = (getMeasuredHeight() - topOrBottomPadding * 2);


        for (int i = 0; i < entries.size(); i++) {
            //确定X中点
            int itemWidthCenter = leftOrRightPadding + itemWidth * i + itemWidth / 2;
            //下方文本
            int bottomTitleSize = entries.get(i).barBottomTitleFontSize;
            // A positive size is applied and never reset. It carries over to later bars and to the
            // guide labels drawn on the next frame.
            if (bottomTitleSize > 0) textPaint.setTextSize(BaseUtil.sp2px(getContext(), bottomTitleSize));
            textPaint.setTextAlign(Paint.Align.CENTER);
            String bottomTitle = entries.get(i).barBottomTitle;
            textPaint.getTextBounds(bottomTitle, 0, bottomTitle.length(), bounds);
            // The baseline sits 15 px plus the text height below the axis line at height minus
            // padding.
            canvas.drawText(bottomTitle, centerLeftPadding + itemWidthCenter, height - topOrBottomPadding + bounds.height() + 15, textPaint);


            //柱状图
            barPaint.setColor(entries.get(i).barColor);
            //柱状图左x
            int left = (int) (centerLeftPadding + itemWidthCenter - itemWidth * 0.25);
            //柱状图右x
            int right = (int) (centerLeftPadding + itemWidthCenter + itemWidth * 0.25);
            //顶y：随动画百分比从底部升到目标高度
            int top = (int) ((int) ((height - topOrBottomPadding) * (1 - percent)) + percent * (height - topOrBottomPadding - realHeight * entries.get(i).percent));
            //底y
            int bottom = height - topOrBottomPadding;
            // Top interpolates from the axis to the target height. With height 500, padding 50
            // (axis 450, inner height 400), entry percent 0.5 and progress 0.5, top is 225 + 0.5 ×
            // 250 = 350; at progress 1 it is 250.
            Rect rect = new Rect(left, top, right, bottom);


            // The first four values are the x and y radii of the top-left and top-right corners;
            // the bottom corners stay square.
            float[] radii = {5f, 5f, 5f, 5f, 0, 0, 0, 0};
            Path path = new Path();
            path.addRoundRect(new RectF(rect), radii, Path.Direction.CCW);
            canvas.drawPath(path, barPaint);

            barCharts.add(rect);
            // The hit rect spans the full view height, so a tap anywhere in the bar's column
            // selects it.
            touchRect.add(new Rect(left + offsetX, 0, right + offsetX, height));
        }
        // Restoring drops the clip and translation before the next draw.
        canvas.restore();
    }

    private void drawLines(Canvas canvas) {
        //绘制辅助线
        canvas.save();
        float realHeight = (getMeasuredHeight() - topOrBottomPadding * 2);
        for (int i = 0; i < barUnits.size(); i++) {
            // Unit 0 sits on the axis and the lines step evenly up to the top. With 5 units and
            // inner height 400 the step is 100: lines at 450, 350, 250, 150 and 50. A single unit
            // draws only on the axis.
            int barHeight = (int) (height - topOrBottomPadding - i * (barUnits.size() > 1 ? realHeight / (barUnits.size() - 1) : 0));
            canvas.drawLine(leftOrRightPadding, barHeight, width - leftOrRightPadding, barHeight, linePaint);
            String text = barUnits.get(i);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            // The label ends 10 px left of the chart area and is vertically centered on its line.
            // The LEFT alignment persists until drawRect sets CENTER again.
            canvas.drawText(text, leftOrRightPadding - bounds.width() - 10, barHeight + bounds.height() / 2, textPaint);
        }
        canvas.restore();
    }

    /**
     * Implemented by the host view, which positions the popup; coordinates are in this view's
     * space.
     */
    public interface OnBarTouchCallback {

        void dismissMarkView();

        void showEntry(BarEntry barEntry, float x, float y);
    }
}
