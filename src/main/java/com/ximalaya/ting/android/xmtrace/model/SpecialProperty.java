package com.ximalaya.ting.android.xmtrace.model;

/** Extra facts about a traced view: ViewPager index, SeekBar drag values, exposure type. */
public class SpecialProperty {
    public String vpIndex;
    public String dragStartValue;
    public String dragStopValue;
    public String exploreType;
}
