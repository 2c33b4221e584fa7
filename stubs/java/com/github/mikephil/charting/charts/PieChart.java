/* Stand-in for MPAndroidChart (JitPack only, not served here): the members the app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Draws one slice per entry, clockwise from the top, with a hole in the middle; a tap selects the
 * slice under it.
 */
public class PieChart extends View {
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private final RectF circleBox = new RectF();
    private PieData data;
    private Description description = new Description();
    private float[] extraOffsets = new float[4];
    private float holeRadiusPercent = 50f;
    private float transparentCircleRadiusPercent = 55f;
    private boolean touchEnabled = true;
    private boolean rotationEnabled = true;
    private boolean highlightPerTap = true;
    private boolean drawEntryLabels = true;
    private boolean drawCenterText = true;
    private boolean usePercentValues;
    private int animationMillis;
    private Highlight[] highlighted;
    private OnChartGestureListener gestureListener;
    private OnChartValueSelectedListener selectionListener;

    public PieChart(Context context) {
        super(context);
        holePaint.setColor(Color.WHITE);
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets = new float[]{dp(left), dp(top), dp(right), dp(bottom)};
        invalidate();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setHoleRadius(float percent) {
        holeRadiusPercent = percent;
        invalidate();
    }

    public void setTransparentCircleRadius(float percent) {
        // Only stored: this stub never draws the translucent ring that MPAndroidChart draws around
        // the hole.
        transparentCircleRadiusPercent = percent;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setRotationEnabled(boolean enabled) {
        // Only stored: the stub has no drag-to-rotate, which MPAndroidChart offers when this is
        // enabled.
        rotationEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    /** The stand-in draws the final state at once; the duration is kept only. */
    public void animateY(int durationMillis) {
        animationMillis = durationMillis;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(PieData data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    public void highlightValues(Highlight[] highs) {
        highlighted = highs;
        invalidate();
    }

    public Highlight[] getHighlighted() {
        return highlighted;
    }

    private void computeCircleBox() {
        float left = getPaddingLeft() + extraOffsets[0];
        float top = getPaddingTop() + extraOffsets[1];
        float right = getWidth() - getPaddingRight() - extraOffsets[2];
        float bottom = getHeight() - getPaddingBottom() - extraOffsets[3];
        float radius = Math.max(0, Math.min(right - left, bottom - top) / 2);
        float cx = (left + right) / 2;
        float cy = (top + bottom) / 2;
        circleBox.set(cx - radius, cy - radius, cx + radius, cy + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Entry labels, values, center text, description and legend are never drawn here, though
        // MPAndroidChart draws them, and with no data the stub draws nothing where the library
        // shows its no-data text.
        if (data == null || data.getYValueSum() <= 0) {
            return;
        }
        computeCircleBox();
        PieDataSet set = data.getDataSet();
        float sum = data.getYValueSum();
        float angle = 270f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = set.getEntryForIndex(i).getY() / sum * 360f;
            slicePaint.setColor(set.getColor(i));
            canvas.drawArc(circleBox, angle, sweep, true, slicePaint);
            angle += sweep;
        }
        float holeRadius = circleBox.width() / 2 * holeRadiusPercent / 100f;
        if (holeRadius > 0) {
            canvas.drawCircle(circleBox.centerX(), circleBox.centerY(), holeRadius, holePaint);
        }
    }

    /** The entry under (x, y), or -1 outside the ring. */
    public int getIndexForPoint(float x, float y) {
        if (data == null || data.getYValueSum() <= 0) {
            return -1;
        }
        computeCircleBox();
        double dx = x - circleBox.centerX();
        double dy = y - circleBox.centerY();
        double distance = Math.sqrt(dx * dx + dy * dy);
        float radius = circleBox.width() / 2;
        if (distance > radius || distance < radius * holeRadiusPercent / 100f) {
            return -1;
        }
        double degrees = (Math.toDegrees(Math.atan2(dy, dx)) - 270 + 720) % 360;
        PieDataSet set = data.getDataSet();
        float sum = data.getYValueSum();
        float start = 0;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = set.getEntryForIndex(i).getY() / sum * 360f;
            if (degrees >= start && degrees < start + sweep) {
                return i;
            }
            start += sweep;
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (gestureListener != null) {
                gestureListener.onChartSingleTapped(event);
            }
            if (highlightPerTap) {
                int index = getIndexForPoint(event.getX(), event.getY());
                // Tapping the slice that is already selected selects it again here, whereas
                // MPAndroidChart clears the selection on a second tap of the same slice.
                if (index >= 0) {
                    Highlight highlight = new Highlight(index, 0);
                    highlightValues(new Highlight[]{highlight});
                    if (selectionListener != null) {
                        selectionListener.onValueSelected(data.getDataSet().getEntryForIndex(index), highlight);
                    }
                } else {
                    highlightValues(null);
                    if (selectionListener != null) {
                        selectionListener.onNothingSelected();
                    }
                }
            }
        }
        return true;
    }
}
