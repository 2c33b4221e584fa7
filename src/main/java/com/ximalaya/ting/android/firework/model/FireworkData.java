package com.ximalaya.ting.android.firework.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ximalaya.ting.android.firework.base.IRequestPFactory;
import com.ximalaya.ting.android.timeutil.TimeService;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.List;

/**
 * All pop-up data of the app: plans, locations and the global limits (at most
 * {@code limitCount} pop-ups a day, {@code intervalMilliseconds} between two, and
 * {@code resourceIntervals} before an ad's resource or destination may show again), with the
 * counters of the current day. Server answers have the form {"ret": 0, "data": {...}}.
 */
public class FireworkData {
    private static boolean sChanged;
    private static long resAndDestPageIntervals = 24 * 60 * 60 * 1000L;

    public List<Plan> plans;
    public List<Location> locations;
    public int limitCount;
    public long intervalMilliseconds;
    public long resourceIntervals;
    private int showCount;
    private long lastPopupTime;
    private long todayInitTime;

    public static boolean isChanged() {
        return sChanged;
    }

    public static void setChanged(boolean changed) {
        sChanged = changed;
    }

    static long startOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The parsed data of a successful answer, or null. */
    public static FireworkData parseData(String json, IRequestPFactory factory) {
        try {
            JSONObject response = new JSONObject(json);
            if (response.optInt("ret", -1) != 0 || response.optJSONObject("data") == null) return null;
            FireworkData data = new Gson().fromJson(response.getJSONObject("data").toString(), FireworkData.class);
            if (data != null && data.resourceIntervals > 0) resAndDestPageIntervals = data.resourceIntervals;
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** True when the ad shown at {@code info.showTime} is far enough in the past to repeat it. */
    public static boolean inResAndDestPageLimit(long currTime, AdShowInfo info) {
        return currTime - info.showTime > resAndDestPageIntervals;
    }

    public static long getResAndDestPageIntervals() {
        return resAndDestPageIntervals;
    }

    public void initDayShowCount() {
        long today = startOfDay(TimeService.currentTimeMillis());
        if (todayInitTime != today) {
            todayInitTime = today;
            showCount = 0;
            sChanged = true;
        }
    }

    /** Below the day's count and past the interval since the last pop-up. */
    public boolean inLimit(long currTime) {
        if (startOfDay(currTime) != todayInitTime) {
            todayInitTime = startOfDay(currTime);
            showCount = 0;
            sChanged = true;
        }
        return (limitCount <= 0 || showCount < limitCount) && inTimeLimit(currTime);
    }

    /** Past the interval since the last pop-up. */
    public boolean inTimeLimit(long currTime) {
        return currTime - lastPopupTime >= intervalMilliseconds;
    }

    public int getShowCount() {
        return showCount;
    }

    public void setShowCount(int showCount) {
        this.showCount = showCount;
        sChanged = true;
    }

    public long getLastPopupTime() {
        return lastPopupTime;
    }

    public void setLastPopupTime(long lastPopupTime) {
        this.lastPopupTime = lastPopupTime;
        sChanged = true;
    }

    public long getIntervalMilliseconds() {
        return intervalMilliseconds;
    }

    public void setIntervalMilliseconds(long intervalMilliseconds) {
        this.intervalMilliseconds = intervalMilliseconds;
        sChanged = true;
    }

    /** The native dialogs registered on the server: {"ret": 0, "data": {"natives": [...]}}. */
    public static class WrapNativeDialog {
        public List<NativeDialog> natives;

        public static WrapNativeDialog parse(String json, IRequestPFactory factory) {
            try {
                JSONObject response = new JSONObject(json);
                if (response.optInt("ret", -1) != 0) return null;
                JSONObject data = response.optJSONObject("data");
                WrapNativeDialog w = new WrapNativeDialog();
                w.natives = data == null || data.optJSONArray("natives") == null ? new java.util.ArrayList<>()
                        : new Gson().fromJson(data.getJSONArray("natives").toString(), new TypeToken<List<NativeDialog>>() {
                }.getType());
                return w;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
