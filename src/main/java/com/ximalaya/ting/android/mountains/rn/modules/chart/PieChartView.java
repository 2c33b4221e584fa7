/*
 * Renders a React Native pie chart as an Android view: an MPAndroidChart PieChart fills a
 * FrameLayout, and an inflated overlay with a title and a details text sits on top, hidden until a
 * slice is chosen. setPieParamters turns a ReadableArray of slice maps into entries and colors
 * whose indexes match the array, so the selection callbacks can reach the same slice's map by
 * index. Tapping a slice calls onValueSelected, which fills the overlay and centres it, and
 * clearing the selection hides it again. setOutRadius and setInnerRadius size the pie, and the
 * inner size uses whatever outer radius was stored last.
 */
package com.ximalaya.ting.android.mountains.rn.modules.chart;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.utils.RNHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own chart's gestures and selections; both listeners are registered in
 * setPieParamters, so no callback fires before slice data is first set.
 */
public class PieChartView extends FrameLayout implements OnChartGestureListener, OnChartValueSelectedListener {

    private PieChart chart;
    /**
     * Outer radius as passed in from JavaScript; defaults to 0.3 and is the divisor used by
     * setInnerRadius.
     */
    private float outRadius = 0.3f;
    /**
     * Kept in the same order as array, so an entry's index is also the index of its map in array.
     */
    private ArrayList<PieEntry> entries = new ArrayList<>();
    private List<Integer> colors = new ArrayList<>();
    /**
     * Last slice array given to setPieParamters; while it is null, both selection handlers do
     * nothing.
     */
    private ReadableArray array;
    private TextView detailsText;
    private TextView title;
    private View showDetailsView;
    /**
     * Coordinates of the last single tap, as reported by the chart's MotionEvent.
     */
    private float x;
    private float y;

    public PieChartView(@NonNull Context context) {
        this(context, null);
    }

    public PieChartView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChartView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        chart = new PieChart(context);
        chart.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        addView(chart);


        // Inflated with attachToRoot false and then added explicitly, so it lies over the chart as
        // a later child; it stays GONE until a slice is selected.
        showDetailsView = LayoutInflater.from(context).inflate(R.layout.chart_touch_layout, this, false);
        title = showDetailsView.findViewById(R.id.title);
        detailsText = showDetailsView.findViewById(R.id.details);
        addView(showDetailsView);
        showDetailsView.setVisibility(GONE);

    }

    public void setOutRadius(float outRadius) {
        this.outRadius = outRadius;
        // Shrinks the pie by padding each side equally: outRadius 0.3 gives (1 - 0.6) * 100 / 2 =
        // 20, 0.5 gives 0, and anything above 0.5 gives a negative offset.
        float offset = (1 - 2 * outRadius) * 100 / 2;
        chart.setExtraOffsets(offset, offset, offset, offset);

    }

    public void setInnerRadius(float innerRadius) {
        // Hole size as a percentage of the pie radius, based on the stored outRadius: innerRadius
        // 0.15 with outRadius 0.3 gives 0.15 / 0.6 * 100 = 25. If this runs before setOutRadius,
        // the default 0.3 is used, and setOutRadius does not recompute the hole afterwards.
        float holeRadius = innerRadius / (2 * outRadius) * 100;
        chart.setHoleRadius(holeRadius);
        // A radius of zero removes the translucent ring drawn around the hole.
        chart.setTransparentCircleRadius(0);
    }

    public void setPieParamters(ReadableArray array) {
        this.array = array;

        // Listeners are attached here rather than in the constructor, so taps have no effect until
        // slice data arrives.
        chart.setTouchEnabled(true);
        chart.setOnChartGestureListener(this);
        chart.setOnChartValueSelectedListener(this);

        // Clearing first makes each call replace the previous slices instead of appending to them.
        entries.clear();
        colors.clear();

        // Each map is expected to hold percent, innerTitle and backgroundColor; percent becomes
        // the slice value and innerTitle its label, which onValueSelected later shows as the
        // title.
        for (int i = 0; i < array.size(); i++) {
            entries.add(new PieEntry(
                    (float) array.getMap(i).getDouble("percent"),
                    array.getMap(i).getString("innerTitle")
            ));
            int color = array.getMap(i).getInt("backgroundColor");
            // Only the low 24 bits of the color are kept and alpha is forced to opaque, e.g.
            // 0x336699 becomes 0xFF336699.
            colors.add(convertRGBToARGB(color));
        }

        // Values are not drawn; slices are separated by 5 and a selected slice is pushed out by
        // 10, and the value-line settings only take effect if value drawing is turned back on.
        PieDataSet pds = new PieDataSet(entries, "");
        pds.setColors(colors);
        pds.setDrawValues(false);
        pds.setSliceSpace(5f);
        pds.setSelectionShift(10f);
        pds.setValueLinePart1OffsetPercentage(80f);
        pds.setValueLinePart1Length(0.5f);
        pds.setValueLinePart2Length(0.5f);
        pds.setValueLineColor(Color.GRAY);
        pds.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);

        PieData pieData = new PieData(pds);
        pieData.setValueFormatter(new CustomFormatter2());
        pieData.setDrawValues(false);
        pieData.setValueTextSize(11f);
        pieData.setValueTextColor(Color.GRAY);

        com.github.mikephil.charting.components.Description desc = new com.github.mikephil.charting.components.Description();
        desc.setEnabled(false);
        chart.setDescription(desc);

        //禁止旋转
        chart.setRotationEnabled(false);
        //点击高亮
        chart.setHighlightPerTapEnabled(true);

        chart.setDrawEntryLabels(false);
        chart.setDrawCenterText(false);
        // Any drawn values appear as each slice's share of the total, not as the raw percent
        // numbers.
        chart.setUsePercentValues(true);
        //设置图表动画播放时间
        chart.animateY(500);
        //设置点击高亮
        chart.setHighlightPerTapEnabled(true);
        //隐藏图例
        chart.getLegend().setEnabled(false);
        chart.setData(pieData);
        // Clears any highlight left from earlier data so that no slice starts out selected.
        chart.highlightValues(null);

    }


    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {

    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {
        x = me.getX();
        y = me.getY();
    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

    }

    /**
     * Each added child triggers requestLayout, which here also forces an immediate measure and
     * layout once the view has a size; during construction the size is still zero, so nothing is
     * laid out yet.
     */
    @Override
    public void addView(View child) {
        super.addView(child);
        requestLayout();
    }

    /**
     * Marker view showing a slice's title and subtitle above the highlight point. Its constructor
     * points the enclosing view's title and detailsText fields at the marker's own views, so once
     * a marker exists, onValueSelected writes into the marker instead of the overlay.
     */
    public class MyMarkView extends MarkerView {


        //layoutResource  自定义View的ID
        public MyMarkView(Context context, int layoutResource) {
            super(context, layoutResource);
            title = findViewById(R.id.title);
            detailsText = findViewById(R.id.details);

        }

        @Override
        public void requestLayout() {
            super.requestLayout();
            // Lays itself out at once with its current size, in the same way the enclosing view
            // does in its own requestLayout.
            reLayout();
        }


        public void reLayout() {
            if (getWidth() > 0 && getHeight() > 0) {
                measure(
                        MeasureSpec.makeMeasureSpec(this.getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(this.getHeight(), MeasureSpec.EXACTLY)
                );
                // Results are not automatically calculated, so we need to call
                layout(
                        getPaddingLeft() + getLeft(),
                        getPaddingTop() + getTop(),
                        getWidth() + getPaddingLeft() + getLeft(),
                        getHeight() + getPaddingTop() + getTop()
                );
            }
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            super.refreshContent(e, highlight);
            if (array != null) {
                // Finds the entry's position so its map in array can be read; if nothing matches,
                // index stays -1 and no text is changed.
                int index = -1;
                for (int i = 0; i < entries.size(); i++) {
                    if (entries.get(i).equals(e)) {
                        index = i;
                        break;
                    }
                }

                if (e instanceof PieEntry && index != -1) {
                    // Unlike onValueSelected, every field is optional here: empty strings and
                    // non-positive sizes leave the previous text and size in place.
                    String innerTitle = RNHelper.optStringFromRMap(array.getMap(index), "innerTitle");
                    if (!TextUtils.isEmpty(innerTitle)) {
                        title.setText(innerTitle);
                    }
                    int innerTitleFontSize = RNHelper.optIntFromRMap(array.getMap(index), "innerTitleFontSize");
                    if (innerTitleFontSize > 0) {
                        title.setTextSize(innerTitleFontSize);
                    }

                    String innerSubtitle = RNHelper.optStringFromRMap(array.getMap(index), "innerSubtitle");
                    if (!TextUtils.isEmpty(innerSubtitle)) {
                        detailsText.setText(innerSubtitle);
                    }
                    int innerSubtitleFontSize = RNHelper.optIntFromRMap(array.getMap(index), "innerSubtitleFontSize");
                    if (innerSubtitleFontSize > 0) {
                        detailsText.setTextSize(innerSubtitleFontSize);
                    }

                    requestLayout();
                }

            }

        }

        @Override
        public MPPointF getOffset() {
            // Centres the marker horizontally on the highlight point and puts its bottom 30 pixels
            // above it; a width of 200 gives an x offset of -100.
            return new MPPointF(-(getWidth() / 2), -getHeight() - 30);
        }
    }


    @Override
    public void requestLayout() {
        super.requestLayout();
        // Measures and lays out immediately instead of only flagging a pending layout; this is
        // skipped while the width or height is still zero.
        reLayout();
    }

    public void reLayout() {
        if (getWidth() > 0 && getHeight() > 0) {
            // Both specs are EXACTLY the current size, so the view keeps its bounds and only its
            // children are measured again.
            measure(
                    MeasureSpec.makeMeasureSpec(this.getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(this.getHeight(), MeasureSpec.EXACTLY)
            );
            // Results are not automatically calculated, so we need to call
            layout(
                    getPaddingLeft() + getLeft(),
                    getPaddingTop() + getTop(),
                    getWidth() + getPaddingLeft() + getLeft(),
                    getHeight() + getPaddingTop() + getTop()
            );
        }
    }

    @Override
    public void onValueSelected(Entry e, Highlight highlight) {
        if (array != null) {

            // Matches the selected entry to its index, which is also its map's index because
            // entries and array are built in the same order.
            int index = -1;
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).equals(e)) {
                    index = i;
                    break;
                }
            }

            if (e instanceof PieEntry && index != -1) {

                // The label is the innerTitle that setPieParamters stored on the entry.
                String innerTitle = ((PieEntry) e).getLabel();

                title.setText(innerTitle);
                int innerTitleFontSize = RNHelper.optIntFromRMap(array.getMap(index), "innerTitleFontSize");
                if (innerTitleFontSize > 0) {
                    title.setTextSize(innerTitleFontSize);
                }
                // innerSubtitle is read directly here, while both font sizes are optional: a size
                // of zero or less keeps the current text size.
                detailsText.setText(array.getMap(index).getString("innerSubtitle"));
                int innerSubtitleFontSize = RNHelper.optIntFromRMap(array.getMap(index), "innerSubtitleFontSize");
                if (innerSubtitleFontSize > 0) {
                    detailsText.setTextSize(innerSubtitleFontSize);
                }

                // measure(0, 0) passes UNSPECIFIED specs, so the overlay reports its natural size;
                // the translations then centre it, e.g. a 400 px wide view and a 120 px wide
                // overlay give translationX 200 - 60 = 140.
                showDetailsView.measure(0, 0);
                showDetailsView.setTranslationX(getWidth() / 2 - showDetailsView.getMeasuredWidth() / 2);
                showDetailsView.setTranslationY(getHeight() / 2 - showDetailsView.getMeasuredHeight() / 2);

                showDetailsView.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void onNothingSelected() {
        // Runs when the selection is cleared, e.g. by a tap outside every slice; the overlay is
        // hidden but keeps its last text.
        showDetailsView.setVisibility(GONE);
    }

    /**
     * Formats a value with one decimal place and comma grouping and adds a percent sign, so
     * 1234.56 gives 1,234.6 % where the locale groups with commas; the axis and value forms return
     * the same text.
     */
    public class CustomFormatter2 implements com.github.mikephil.charting.formatter.IAxisValueFormatter, IValueFormatter {

        public DecimalFormat mFormat;

        public CustomFormatter2() {
            mFormat = new DecimalFormat("###,###,##0.0");
        }

        @Override
        public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
            return mFormat.format(value) + " %";
        }


        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return mFormat.format(value) + " %";
        }

    }


    /**
     * Treats value as a fraction and scales it by 100 first, so 0.256 gives 25.6 %.
     */
    public String getFormattedValue(float value) {
        return new DecimalFormat("###,###,##0.0").format(value * 100) + " %";
    }


    /**
     * 将RGB转为ARGB
     */
    public int convertRGBToARGB(int color) {
        //R原始数据右移16位代表red
        int red = (color >> 16) & 0xFF;
        //G原始数据右移8位代表green
        int green = (color >> 8) & 0xFF;
        //B原始数据右移0位代表blue
        int blue = (color >> 0) & 0xFF;

        // Shifting 0xFF into the top byte forces full opacity, so any alpha in the input is
        // discarded: 0x80FF0000 becomes 0xFFFF0000.
        return (0xFF << 24 | red << 16 | green << 8 | blue);
    }


}
