/*
 * Holds two in-memory frequency records for fireworks. GlobalControl caps pop-ups across all
 * fireworks by a daily count and a minimum gap. FireworkControl keeps, per plan and firework,
 * whether it was shown, when, its target URL and its resource checksum. GlobalControl resets its
 * daily count lazily: beIntercepted first calls initDayCount, which compares the stored day start
 * with today's start from TimeService. The setters for interval, last pop-up time and show count
 * raise the change flag that isChange reports; setLimitCount, setResourceIntervals and
 * setTodayInitTime leave it as it is.
 */
package com.ximalaya.ting.android.firework.model;

import com.ximalaya.ting.android.timeutil.TimeService;

/** Frequency records kept in firework.db: the global one and one per shown firework. */
public class FireworkFqControl {

    public static class GlobalControl {
        /**
         * Fixed key for the single global record; every instance returns it from getTag.
         */
        private static final String TAG = "global_tag";
        private long intervalMilliseconds;
        private long lastPopupTime;
        private int limitCount;
        private long resourceIntervals;
        private long todayInitTime;
        private int showCount;
        /**
         * Set true by the full constructor, by a day rollover and by three setters; only setChange
         * clears it.
         */
        private boolean change;

        public GlobalControl() {
        }

        /**
         * Stamps todayInitTime with the start of the current day, so the given showCount counts as
         * today's, and marks the record changed. The no-argument constructor leaves todayInitTime
         * at 0, so its first initDayCount resets showCount.
         */
        public GlobalControl(long intervalMilliseconds, long lastPopupTime, int limitCount, long resourceIntervals, int showCount) {
            this.intervalMilliseconds = intervalMilliseconds;
            this.lastPopupTime = lastPopupTime;
            this.limitCount = limitCount;
            this.resourceIntervals = resourceIntervals;
            this.showCount = showCount;
            this.todayInitTime = FireworkData.startOfDay(TimeService.currentTimeMillis());
            this.change = true;
        }

        public String getTag() {
            return TAG;
        }

        /** Starts a new day's count when the stored one is from an earlier day. */
        public void initDayCount() {
            long today = FireworkData.startOfDay(TimeService.currentTimeMillis());
            if (todayInitTime != today) {
                todayInitTime = today;
                showCount = 0;
                change = true;
            }
        }

        /** True when the day's count is used up or the interval since the last pop-up has not passed. */
        public boolean beIntercepted(long currTime) {
            initDayCount();
            // Example: with limitCount 3 and showCount 3 the call is blocked whatever the time,
            // while limitCount 0 turns the count cap off. With intervalMilliseconds 60000 and
            // lastPopupTime 10000, a call at currTime 50000 is blocked because 40000 < 60000. A
            // lastPopupTime of 0 blocks only while currTime is below intervalMilliseconds.
            return (limitCount > 0 && showCount >= limitCount) || currTime - lastPopupTime < intervalMilliseconds;
        }

        public boolean isChange() {
            return change;
        }

        public void setChange(boolean change) {
            this.change = change;
        }

        public long getIntervalMilliseconds() {
            return intervalMilliseconds;
        }

        public void setIntervalMilliseconds(long intervalMilliseconds) {
            this.intervalMilliseconds = intervalMilliseconds;
            change = true;
        }

        public long getLastPopupTime() {
            return lastPopupTime;
        }

        public void setLastPopupTime(long lastPopupTime) {
            this.lastPopupTime = lastPopupTime;
            change = true;
        }

        public int getLimitCount() {
            return limitCount;
        }

        public void setLimitCount(int limitCount) {
            this.limitCount = limitCount;
        }

        public long getResourceIntervals() {
            return resourceIntervals;
        }

        public void setResourceIntervals(long resourceIntervals) {
            this.resourceIntervals = resourceIntervals;
        }

        public long getTodayInitTime() {
            return todayInitTime;
        }

        /**
         * Unlike a rollover in initDayCount, this setter leaves the change flag untouched.
         */
        public void setTodayInitTime(long todayInitTime) {
            this.todayInitTime = todayInitTime;
        }

        public int getShowCount() {
            return showCount;
        }

        public void setShowCount(int showCount) {
            this.showCount = showCount;
            change = true;
        }
    }

    public static class FireworkControl {
        private int planId;
        private int fireworkId;
        private boolean hasShow;
        private long lastShowTime;
        private String destUrl;
        private String resMd5;

        /**
         * hasShow starts false, lastShowTime starts at 0, and destUrl and resMd5 stay null until
         * set.
         */
        public FireworkControl(int planId, int fireworkId) {
            this.planId = planId;
            this.fireworkId = fireworkId;
        }

        public FireworkControl(int planId, int fireworkId, boolean hasShow, long lastShowTime, String destUrl, String resMd5) {
            // Chains to the two-argument constructor for the ids; no setter changes planId or
            // fireworkId after construction.
            this(planId, fireworkId);
            this.hasShow = hasShow;
            this.lastShowTime = lastShowTime;
            this.destUrl = destUrl;
            this.resMd5 = resMd5;
        }

        public int getPlanId() {
            return planId;
        }

        public int getFireworkId() {
            return fireworkId;
        }

        public boolean isHasShow() {
            return hasShow;
        }

        public void setHasShow(boolean hasShow) {
            this.hasShow = hasShow;
        }

        public long getLastShowTime() {
            return lastShowTime;
        }

        public void setLastShowTime(long lastShowTime) {
            this.lastShowTime = lastShowTime;
        }

        public String getDestUrl() {
            return destUrl;
        }

        public void setDestUrl(String destUrl) {
            this.destUrl = destUrl;
        }

        public String getResMd5() {
            return resMd5;
        }

        public void setResMd5(String resMd5) {
            this.resMd5 = resMd5;
        }
    }
}
