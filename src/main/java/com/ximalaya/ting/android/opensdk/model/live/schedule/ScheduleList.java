package com.ximalaya.ting.android.opensdk.model.live.schedule;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The programmes of a radio on one day.
 */
public class ScheduleList {
    @SerializedName("schedules")
    private List<Schedule> mScheduleList;

    public List<Schedule> getmScheduleList() {
        return mScheduleList;
    }
}
