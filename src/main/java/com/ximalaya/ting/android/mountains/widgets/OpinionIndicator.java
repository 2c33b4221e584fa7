/*
 * Horizontally scrollable row of equal-width title tabs, with one tab selected at a time. The
 * constructor builds an inner LinearLayout and reads styled attributes: a string array of titles,
 * the font size and the normal and selected colours. It creates one Tab per title and then selects
 * index 0. Each tab's click listener resolves the tab's position and calls setSelectTabIndex, then
 * the registered OnIndicatorTabClick. Selection recolours every title and shows the underline bar
 * only under the selected tab.
 */
package com.ximalaya.ting.android.mountains.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.utils.BaseUtil;

public class OpinionIndicator extends HorizontalScrollView {

    private String[] tabArrays;
    private int selectColor;
    private int normalColor;
    private int fontSize;
    /**
     * Starts at -1 so that the constructor's setSelectTabIndex(0) is not skipped by the equality
     * check.
     */
    private int selectIndex = -1;
    /**
     * Package-private so the tab click listener can look up tab positions and select them.
     */
    LinearLayout indicatorLayout;
    OnIndicatorTabClick onIndicatorTabClick;

    public OpinionIndicator(Context context) {
        this(context, null);
    }

    public OpinionIndicator(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OpinionIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        indicatorLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(indicatorLayout, layoutParams);
        // Styleable indices read below: 0 is the title array, 1 the font size, 2 the normal colour
        // and 3 the selected colour.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.OpinionIndicator, defStyleAttr, 0);
        // A resource id of 0 means the attribute is absent. tabArrays then stays null and no tabs
        // are built.
        int tabItemsId = typedArray.getResourceId(0, 0);
        if (tabItemsId != 0) {
            tabArrays = getResources().getStringArray(tabItemsId);
        }
        selectColor = ContextCompat.getColor(context, R.color.color_FF4A4A4A);
        selectColor = typedArray.getColor(3, selectColor);
        normalColor = ContextCompat.getColor(context, R.color.color_afb2bd);
        normalColor = typedArray.getColor(2, normalColor);
        // Falls back to 18 when unset. The value is converted to sp, since Tab passes it to
        // TextView.setTextSize, which reads it as sp.
        fontSize = typedArray.hasValue(1)
                ? Math.round(typedArray.getDimension(1, 0) / getResources().getDisplayMetrics().scaledDensity)
                : 18;
        // Recycled only after every attribute has been read, because the TypedArray must not be
        // used afterwards.
        typedArray.recycle();

        if (tabArrays != null) {
            for (String tabTitle : tabArrays) {
                Tab tab = new Tab(context, tabTitle, fontSize);
                addTab(tab);
            }
        }
        // Runs even when there are no tabs, so selectIndex becomes 0 and the loop below does
        // nothing.
        setSelectTabIndex(0);
    }

    /**
     * 设置选中的tab
     *
     * @param selectIndex tab索引
     */
    public void setSelectTabIndex(int selectIndex) {
        // Selecting the current index again returns before restyling any tab.
        if (this.selectIndex == selectIndex) return;
        this.selectIndex = selectIndex;
        int total = indicatorLayout.getChildCount();
        // The stored index is updated before this check. An index equal to the child count, or a
        // negative one, passes and leaves every tab styled as unselected.
        if (selectIndex > total) return;
        for (int i = 0; i < total; i++) {
            // The cast requires the layout to hold only Tab children, which addTab and the
            // constructor ensure.
            Tab tab = (Tab) indicatorLayout.getChildAt(i);
            if (i == this.selectIndex) {
                tab.setTextColor(selectColor);
                tab.setIndicatorVisible(true);
            } else {
                tab.setTextColor(normalColor);
                tab.setIndicatorVisible(false);
            }
        }
    }

    /**
     * 设置tab点击事件
     *
     * @param onIndicatorTabClick
     */
    public void setOnIndicatorTabClickListener(OnIndicatorTabClick onIndicatorTabClick) {
        this.onIndicatorTabClick = onIndicatorTabClick;
    }

    /**
     * 添加一个tab进来
     */
    public void addTab(Tab tab){
        ViewGroup.LayoutParams layoutParams;
        // Width 0 with weight 1 splits the layout width evenly. For example, 4 tabs in 400px get
        // 100px each.
        layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams)layoutParams).weight = 1;
        indicatorLayout.addView(tab, layoutParams);
        tab.setOnClickListener(new OpinionIndicator$1(this, tab));
    }

    /**
     * Vertical, centred stack of a bold single-line title and an underline bar, with 10dp of left
     * padding.
     */
    public static class Tab extends LinearLayout {

        private TextView titleView;
        private View indicatorView;

        public Tab(Context context, String title, int fontSize) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER);
            setPadding(BaseUtil.dp2px(context, 10f), 0, 0, 0);
            titleView = new TextView(context);
            titleView.setSingleLine();
            titleView.setText(title);
            titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            titleView.setTextSize(fontSize);
            // Measured after the text size is set, so the title view is exactly as wide as its
            // text and the bar is half that. For example, a 120px title gets a 60px bar, 3dp tall.
            float textWidth = titleView.getPaint().measureText(title);
            LayoutParams layoutParams = new LayoutParams((int) textWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleView.setLayoutParams(layoutParams);
            titleView.setPadding(0, 0, 0, BaseUtil.dp2px(context, 5f));

            indicatorView = new View(context);
            indicatorView.setBackgroundColor(Color.BLACK);
            layoutParams = new LayoutParams((int) (textWidth / 2), BaseUtil.dp2px(context, 3f));
            indicatorView.setLayoutParams(layoutParams);
            // The drawable replaces the black background colour set above.
            indicatorView.setBackground(ContextCompat.getDrawable(context, R.drawable.indicator_red));

            addView(titleView);
            addView(indicatorView);
        }

        public void setTextColor(int color) {
            titleView.setTextColor(color);
        }

        public void setIndicatorVisible(boolean visible) {
            // GONE removes the bar from layout, so a hidden bar takes no space.
            indicatorView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public interface OnIndicatorTabClick {
        /**
         * Receives the clicked tab's child index within the indicator layout.
         */
        void tabClick(int position);
    }
}
