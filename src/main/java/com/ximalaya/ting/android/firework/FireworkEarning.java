/*
 * Tracks what follows one shown pop-up. The constructor fixes the plan and firework identity, the
 * page the pop-up showed on, and the start time from TimeService. Callers then register end pages,
 * test visited pages with isEndPage, and record the matched end page, end time, stat and playback
 * start, end and state through the setters. No field here is derived from another; callers set
 * each one.
 */
package com.ximalaya.ting.android.firework;

import com.ximalaya.ting.android.timeutil.TimeService;

import java.util.HashSet;
import java.util.Set;

/**
 * What a user does after a pop-up: the pages that end the visit, playback after it, and the end
 * state (normalStat 2 once an end page was reached).
 */
class FireworkEarning {
    final String planId;
    final String fireworkId;
    final int type;
    final String planName;
    final String showPage;
    final long startTime;
    long endTime;
    /**
     * Stays 0 until setStat is called; the class doc gives 2 as the value once an end page was
     * reached.
     */
    int normalStat;
    /**
     * A HashSet, so adding a page twice keeps one entry; null pages are dropped on add and never
     * match in isEndPage.
     */
    private final Set<String> endPages = new HashSet<>();
    private String normalEndPage;
    /**
     * The play times default to 0 until set and are never checked against startTime or endTime
     * here.
     */
    private long playStartTime;
    private long playEndTime;
    private boolean playing;
    private boolean playEnd;

    FireworkEarning(String planId, String fireworkId, int type, String planName, String showPage) {
        this.planId = planId;
        this.fireworkId = fireworkId;
        this.type = type;
        this.planName = planName;
        this.showPage = showPage;
        // Only the start time is fixed at construction; endTime stays 0 until setEndTime is
        // called.
        this.startTime = TimeService.currentTimeMillis();
    }

    void addEndPage(String page) {
        if (page != null) endPages.add(page);
    }

    boolean isEndPage(String page) {
        return page != null && endPages.contains(page);
    }

    String getNormalEndPage() {
        return normalEndPage;
    }

    void setNormalEndPage(String normalEndPage) {
        this.normalEndPage = normalEndPage;
    }

    void setStat(int stat) {
        this.normalStat = stat;
    }

    void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    long getPlayStartTime() {
        return playStartTime;
    }

    void setPlayStartTime(long playStartTime) {
        this.playStartTime = playStartTime;
    }

    long getPlayEndTime() {
        return playEndTime;
    }

    void setPlayEndTime(long playEndTime) {
        this.playEndTime = playEndTime;
    }

    boolean isPlaying() {
        return playing;
    }

    void setPlaying(boolean playing) {
        this.playing = playing;
    }

    boolean isPlayEnd() {
        return playEnd;
    }

    void setPlayEnd(boolean playEnd) {
        this.playEnd = playEnd;
    }
}
