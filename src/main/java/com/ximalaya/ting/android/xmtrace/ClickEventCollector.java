/*
 * Keeps in-memory interaction statistics through one shared instance: running totals of single
 * clicks, long clicks and finished scrolls, plus lists of recent click positions, scroll states
 * and scroll durations. Click callbacks store the view's screen position. Scroll callbacks are
 * meant to come as start-then-end pairs, because the end call measures time from the start call's
 * timestamp and then resets it. clear() zeroes all of it, and the getters and setters expose the
 * counters and the live list objects.
 */
package com.ximalaya.ting.android.xmtrace;

import android.view.View;

import com.ximalaya.ting.android.xmtrace.utils.FixSizeLinkedList;

/**
 * 点击事件统计收集器
 */
public class ClickEventCollector {

    /**
     * Capacity given to each of the five FixSizeLinkedList instances below.
     */
    private static final int MAX_COLLECT_SIZE = 5;
    private long singleClickCount = 0;
    private long longClickCount = 0;
    private long scrollCount = 0;

    private FixSizeLinkedList singleClickList = new FixSizeLinkedList(MAX_COLLECT_SIZE);
    private FixSizeLinkedList longClickList = new FixSizeLinkedList(MAX_COLLECT_SIZE);
    private FixSizeLinkedList scrollStartList = new FixSizeLinkedList(MAX_COLLECT_SIZE);
    private FixSizeLinkedList scrollEndList = new FixSizeLinkedList(MAX_COLLECT_SIZE);
    private FixSizeLinkedList scrollUseTimeList = new FixSizeLinkedList(MAX_COLLECT_SIZE);
    /**
     * Wall-clock millis of the latest onScrollStart; 0 means no scroll is pending and makes
     * onScrollEnd record a duration of 0.
     */
    private long scrollStartTime;

    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call, and class
     * initialization guarantees that happens once even across threads.
     */
    private static class SingleHolder {
        public static ClickEventCollector instance = new ClickEventCollector();
    }

    private ClickEventCollector() {

    }

    public static ClickEventCollector getInstance() {
        return SingleHolder.instance;
    }

    /**
     * Formats absolute screen coordinates as "x,y"; for example, a view whose top-left is at (120,
     * 640) gives "120,640". A null view gives an empty string, which the callers still add to
     * their list.
     */
    private static String getLocationOnScreen(View v) {
        if (v == null) return "";

        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return location[0] + "," + location[1];
    }

    public void clear() {
        singleClickCount = 0;
        longClickCount = 0;
        scrollCount = 0;
        singleClickList.clear();
        longClickList.clear();
        scrollStartList.clear();
        scrollEndList.clear();
        scrollUseTimeList.clear();
        scrollStartTime = 0;
    }

    public void onClick(View v) {
        singleClickCount++;
        singleClickList.add(getLocationOnScreen(v));
    }


    public void onLongClick(View v) {
        longClickCount++;
        longClickList.add(getLocationOnScreen(v));
    }


    /**
     * Records only the state and start time; scrollCount is incremented by the end call instead. A
     * second start before an end overwrites the timestamp, so the duration counts from the latest
     * start.
     */
    public void onScrollStart(View v, int scrollState) {
        scrollStartList.add(scrollState);
        scrollStartTime = System.currentTimeMillis();
    }


    public void onScrollEnd(View v, int scrollState) {
        scrollCount++;
        scrollEndList.add(scrollState);
        // Example: a start at 1000000 ms and an end at 1000350 ms records 350, while an end with
        // no pending start records 0.
        long scrollUseTime = scrollStartTime > 0 ? System.currentTimeMillis() - scrollStartTime : 0;
        scrollUseTimeList.add(scrollUseTime);
        scrollStartTime = 0;
    }

    public long getSingleClickCount() {
        return singleClickCount;
    }

    public void setSingleClickCount(long singleClickCount) {
        this.singleClickCount = singleClickCount;
    }

    public long getLongClickCount() {
        return longClickCount;
    }

    public void setLongClickCount(long longClickCount) {
        this.longClickCount = longClickCount;
    }

    public long getScrollCount() {
        return scrollCount;
    }

    public void setScrollCount(long scrollCount) {
        this.scrollCount = scrollCount;
    }

    public FixSizeLinkedList getSingleClickList() {
        return singleClickList;
    }

    /**
     * The list setters replace the list objects themselves, so later event calls and clear() act
     * on the supplied list.
     */
    public void setSingleClickList(FixSizeLinkedList singleClickList) {
        this.singleClickList = singleClickList;
    }

    public FixSizeLinkedList getLongClickList() {
        return longClickList;
    }

    public void setLongClickList(FixSizeLinkedList longClickList) {
        this.longClickList = longClickList;
    }

    public FixSizeLinkedList getScrollStartList() {
        return scrollStartList;
    }

    public void setScrollStartList(FixSizeLinkedList scrollStartList) {
        this.scrollStartList = scrollStartList;
    }

    public FixSizeLinkedList getScrollEndList() {
        return scrollEndList;
    }

    public void setScrollEndList(FixSizeLinkedList scrollEndList) {
        this.scrollEndList = scrollEndList;
    }

    public FixSizeLinkedList getScrollUseTimeList() {
        return scrollUseTimeList;
    }

    public void setScrollUseTimeList(FixSizeLinkedList scrollUseTimeList) {
        this.scrollUseTimeList = scrollUseTimeList;
    }
}
