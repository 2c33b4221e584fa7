package com.ximalaya.ting.android.firework.model;

/**
 * What a pop-up shows (a firework or an ad) and its show state. Any change of the state sets the
 * shared {@link #changed} flag, so FireworkApi knows the cached data must be written again.
 */
public class FireworkShowInfo {
    public static boolean changed;

    protected int id;
    protected String name;
    private String locationId;
    private int status;
    private boolean hasShow;
    private long realStartTime;
    private long realEndTime;
    private long jumpTime;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    /** 1 expired unseen, 2 closed, 3 jumped or left. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        if (this.status != status) changed = true;
        this.status = status;
    }

    public boolean isHasShow() {
        return hasShow;
    }

    public void setHasShow(boolean hasShow) {
        if (this.hasShow != hasShow) changed = true;
        this.hasShow = hasShow;
    }

    public long getRealStartTime() {
        return realStartTime;
    }

    public void setRealStartTime(long realStartTime) {
        changed = true;
        this.realStartTime = realStartTime;
    }

    public long getRealEndTime() {
        return realEndTime;
    }

    public void setRealEndTime(long realEndTime) {
        changed = true;
        this.realEndTime = realEndTime;
    }

    public long getJumpTime() {
        return jumpTime;
    }

    public void setJumpTime(long jumpTime) {
        changed = true;
        this.jumpTime = jumpTime;
    }
}
