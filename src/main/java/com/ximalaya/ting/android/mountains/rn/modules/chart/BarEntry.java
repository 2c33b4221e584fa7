/*
 * Plain data holder for one bar: the label under the bar and its sp size, the popup title and
 * subtitle with their sizes, an ARGB color and a fill fraction. Both chart views read the public
 * fields directly.
 */
package com.ximalaya.ting.android.mountains.rn.modules.chart;

/**
 * 包含一个柱子需要的全部信息
 *
 */
public class BarEntry {

    //下方标题
    public String barBottomTitle;

    //下方标题大小 sp
    public int barBottomTitleFontSize;

    //内部标题
    public String barInnerTitle;

    //内部子标题
    public String barInnerSubTitle;

    //内部标题大小 sp
    public int barInnerTitleFontSize;

    //内部子标题大小 sp
    public int barInnerSubTitleFontSize;


    //柱子颜色
    public int barColor;

    //比例 值 0-1
    public double percent;


    /**
     * Percent is stored without clamping; NewBarChartView multiplies its inner axis height by it
     * directly when placing the bar top.
     */
    public BarEntry(String barBottomTitle, int barBottomTitleFontSize, String barInnerTitle, String barInnerSubTitle, int barInnerTitleFontSize, int barInnerSubTitleFontSize, int barColor, double percent) {
        this.barBottomTitle = barBottomTitle;
        this.barBottomTitleFontSize = barBottomTitleFontSize;
        this.barInnerTitle = barInnerTitle;
        this.barInnerSubTitle = barInnerSubTitle;
        this.barInnerTitleFontSize = barInnerTitleFontSize;
        this.barInnerSubTitleFontSize = barInnerSubTitleFontSize;
        this.barColor = barColor;
        this.percent = percent;
    }
}
