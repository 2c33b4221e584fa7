/*
 * Models one programme of a radio's day, read by Gson. XmPlayerManager plays listenBackUrl and
 * compares the start and end strings with the clock to find the programme on air. radioName has no
 * key mapping and is filled through its setter.
 */
package com.ximalaya.ting.android.opensdk.model.live.schedule;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;

/**
 * One programme of a radio's day.
 */
public class Schedule extends PlayableModel {
    @SerializedName("radio_id")
    private long radioId;
    /**
     * The player compares this as text with an "HH:mm" clock string. That order holds only for the
     * same zero-padded form, e.g. "09:00" sorts before "10:30".
     */
    @SerializedName("start_time")
    private String startTime;
    @SerializedName("end_time")
    private String endTime;
    @SerializedName("program_name")
    private String programName;
    @SerializedName("listen_back_url")
    private String listenBackUrl;
    private String radioName;

    public long getRadioId() {
        return radioId;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getProgramName() {
        return programName;
    }

    public String getListenBackUrl() {
        return listenBackUrl;
    }

    public String getRadioName() {
        return radioName;
    }

    public void setRadioName(String radioName) {
        this.radioName = radioName;
    }

    public Schedule() {
        setKind("schedule");
    }
}
