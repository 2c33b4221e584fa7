/*
 * Hosts a NewBarChartView for React Native, together with a floating detail popup inflated from
 * chart_touch_layout. Unit labels and bar parameter maps arrive as ReadableArrays. Each bar map
 * becomes a BarEntry whose RGB color is given full alpha. When a bar is tapped, the chart calls
 * showEntry and this view centers the popup above that bar's top; drags and repeat taps hide it
 * through dismissMarkView. The overridden requestLayout also measures and lays out the view by
 * hand in a posted runnable, so the chart and popup get real sizes.
 */
package com.ximalaya.ting.android.mountains.rn.modules.chart;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.utils.RNHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自定义柱状图RNView
 *
 */
public class BarChartView extends FrameLayout implements NewBarChartView.OnBarTouchCallback {
    private ReadableArray array;
    private ArrayList<BarEntry> entries;
    private Map<Float, String> xValues = new HashMap<>();
    /**
     * This same list object is handed to the chart, so clearing and refilling it also changes what
     * the chart draws.
     */
    private List<String> units = new ArrayList<>();
    private List<Integer> colors = new ArrayList<>();
    private double leftMax = 0;
    private NewBarChartView chart;
    /**
     * Popup layer that starts INVISIBLE and is positioned only through translation, never through
     * its layout position.
     */
    private View showDetailsView;
    private TextView title;
    private TextView detailsText;

    public BarChartView(@NonNull Context context) {
        this(context, null);
    }

    public BarChartView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarChartView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The chart fills the whole frame and reports bar touches back to this view through the
        // callback.
        chart = new NewBarChartView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        chart.setLayoutParams(layoutParams);
        addView(chart);
        chart.setOnBarTouchCallback(this);
        // Inflated without attaching, so the WRAP_CONTENT params passed to addView below are the
        // ones it uses.
        showDetailsView = LayoutInflater.from(context).inflate(R.layout.chart_touch_layout, this, false);
        title = showDetailsView.findViewById(R.id.title);
        detailsText = showDetailsView.findViewById(R.id.details);
        // Added after the chart, so the popup draws on top of the bars.
        addView(showDetailsView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        showDetailsView.setVisibility(INVISIBLE);
    }


    public void setBarUnit(ReadableArray array) {
        units.clear();
        for (int i = 0; i < array.size(); i++) {
            units.add(array.getString(i));
        }
        // The chart keeps this reference and invalidates itself, so the new labels show on its
        // next draw.
        chart.setBarUnits(units);
    }

    public void setBarParameters(ReadableArray array) {
        List<BarEntry> list = new ArrayList<>();
        for (int i= 0; i < array.size(); i++) {
            ReadableMap data = array.getMap(i);
            String bottomTitle = RNHelper.optStringFromRMap(data, "barBottomTitle");
            int bottomTitleSize = RNHelper.optIntFromRMap(data, "barBottomTitleFontSize");
            String innerTitle = RNHelper.optStringFromRMap(data, "barInnerTitle");
            String subTitle = RNHelper.optStringFromRMap(data, "barInnerSubTitle");
            int subTitleSize = RNHelper.optIntFromRMap(data, "barInnerSubTitleFontSize");
            int color = RNHelper.optIntFromRMap(data, "barColor");
            double percent = RNHelper.optDoubleFromRMap(data, "percent");
            // Both the inner title size and the inner subtitle size receive subTitleSize, so the
            // popup title and details always share one font size.
            list.add(new BarEntry(bottomTitle, bottomTitleSize, innerTitle, subTitle, subTitleSize, subTitleSize, convertRGBToARGB(color), percent));
        }
        // The chart replaces its entries and restarts its grow animation from zero.
        chart.setBarParameters(list);
    }

    void setupLayoutHack() {
        // The callback reposts itself at the end of each frame, so once started it lays out
        // children and dispatches a global layout on every frame.
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                manuallyLayoutChildren();
                getViewTreeObserver().dispatchOnGlobalLayout();
                Choreographer.getInstance().postFrameCallback(this);
            }
        });
    }

    void manuallyLayoutChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child is forced to exactly this view's measured size at origin 0,0, so the
            // popup moves only through its translation.
            child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }


    @Override
    public void requestLayout() {
        super.requestLayout();
        // Besides the normal request, a manual pass is queued, so layout changes take effect even
        // if no regular pass follows.
        reLayout();
    }

    @Override
    public void addView(View child) {
        super.addView(child);

    }


    public void reLayout() {
        post(new Runnable() {
            @Override
            public void run() {
                // Runs after the current message, re-measuring with the current size as exact
                // specs. With zero padding, layout keeps the same bounds.
                int widthSpec = MeasureSpec.makeMeasureSpec(BarChartView.this.getWidth(), MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(BarChartView.this.getHeight(), MeasureSpec.EXACTLY);
                BarChartView.this.measure(widthSpec, heightSpec);
                BarChartView.this.layout(getPaddingLeft() + BarChartView.this.getLeft(), getPaddingTop() + BarChartView.this.getTop(), BarChartView.this.getRight(), BarChartView.this.getBottom());
            }
        });
    }

    @Override
    public void showEntry(final BarEntry entry, final float left, final float top) {
        // Posted so the popup update runs on the view's message queue. Here left is the bar's
        // center x in view space and top is the bar's top y.
        post(new Runnable() {
            @Override
            public void run() {
                showDetailsView.setVisibility(VISIBLE);

                // A size is applied only when it is positive, so otherwise the previous size
                // stays; TextView.setTextSize takes sp.
                if (entry.barInnerTitleFontSize > 0) {
                    title.setTextSize(entry.barInnerTitleFontSize);
                }
                if (!TextUtils.isEmpty(entry.barInnerTitle)) {
                    title.setText(entry.barInnerTitle);
                } else {
                    // Cleared explicitly so text from a previously shown bar does not remain.
                    title.setText("");
                }
                if (entry.barInnerSubTitleFontSize > 0) {
                    detailsText.setTextSize(entry.barInnerSubTitleFontSize);
                }
                if (!TextUtils.isEmpty(entry.barInnerSubTitle)) {
                    detailsText.setText(entry.barInnerSubTitle);
                } else {
                    detailsText.setText("");
                }
                // Width and height come from the last layout, so they reflect the previous text.
                // For example, width 120 and left 300 give translationX 240, centering the popup;
                // top minus height puts its bottom edge on the bar top.
                int showWidth = showDetailsView.getWidth();
                int showHeight = showDetailsView.getHeight();
                showDetailsView.setTranslationX(left - showWidth / 2);
                showDetailsView.setTranslationY(top - showHeight);
                requestLayout();
            }
        });
    }

    @Override
    public void dismissMarkView() {
        // Only hides the popup; its text and translation are kept until the next showEntry.
        showDetailsView.setVisibility(INVISIBLE);
    }

    // RGB 颜色值补上不透明的 alpha 通道，转为 ARGB
    public int convertRGBToARGB(int color) {
        // Any incoming high byte is dropped and replaced by 0xFF, so 0x336699 becomes 0xFF336699.
        int blue = color >> 0 & 0xFF;
        int green = color >> 8 & 0xFF;
        int red = color >> 16 & 0xFF;
        return 0xff << 24 | red << 16 | green << 8 | blue << 0;
    }

}
