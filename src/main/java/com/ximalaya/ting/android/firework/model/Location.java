package com.ximalaya.ting.android.firework.model;

import com.ximalaya.ting.android.timeutil.TimeService;

import java.util.List;

/**
 * A page where pop-ups may show ({@code value} is the page id), its plans in order, and its
 * limits: at most {@code limitCount} shows a day (0 = no limit) and {@code intervalMilliseconds}
 * between two shows.
 */
public class Location {
    private static boolean sChanged;

    public String value;
    public List<Integer> planIds;
    public int locationId;
    public int limitCount;
    public long intervalMilliseconds;
    private int showCount;
    private long lastShowTime;
    private long todayInitTime;

    public static boolean isChanged() {
        return sChanged;
    }

    public static void setChanged(boolean changed) {
        sChanged = changed;
    }

    /** Starts a new day's count for every location whose count is from an earlier day. */
    public static void initDayShowCount(List<Location> locations) {
        long today = FireworkData.startOfDay(TimeService.currentTimeMillis());
        for (Location l : locations) {
            if (l != null && l.todayInitTime != today) {
                l.todayInitTime = today;
                l.showCount = 0;
                sChanged = true;
            }
        }
    }

    public int getLocationId() {
        return locationId;
    }

    public boolean inLimit(long currTime) {
        if (FireworkData.startOfDay(currTime) != todayInitTime) {
            todayInitTime = FireworkData.startOfDay(currTime);
            showCount = 0;
            sChanged = true;
        }
        return (limitCount <= 0 || showCount < limitCount) && currTime - lastShowTime >= intervalMilliseconds;
    }

    public int getShowCount() {
        return showCount;
    }

    public void setShowCount(int showCount) {
        this.showCount = showCount;
        sChanged = true;
    }

    public void setLastShowTime(long lastShowTime) {
        this.lastShowTime = lastShowTime;
        sChanged = true;
    }

    public long getIntervalMilliSeconds() {
        return intervalMilliseconds;
    }

    /** Takes the server's settings; the show count and time stay. */
    public void update(Location l) {
        planIds = l.planIds;
        locationId = l.locationId;
        limitCount = l.limitCount;
        intervalMilliseconds = l.intervalMilliseconds;
        sChanged = true;
    }
}
