/*
 * Models a live radio station that Gson reads from snake_case keys. It has four stream URLs, which
 * differ by bitrate (24 or 64) and by container (AAC or TS). XmPlayerManager picks among them in
 * an order set by its radio high-bitrate setting and takes the first non-empty one.
 */
package com.ximalaya.ting.android.opensdk.model.live.radio;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;

/**
 * A live radio station; its stream URLs by bitrate and format.
 */
public class Radio extends PlayableModel {
    @SerializedName("radio_name")
    private String radioName;
    @SerializedName("radio_desc")
    private String radioDesc;
    @SerializedName("cover_url_small")
    private String coverUrlSmall;
    @SerializedName("rate24_aac_url")
    private String rate24AacUrl;
    @SerializedName("rate24_ts_url")
    private String rate24TsUrl;
    @SerializedName("rate64_aac_url")
    private String rate64AacUrl;
    @SerializedName("rate64_ts_url")
    private String rate64TsUrl;
    /**
     * A long, so it reads 0 when the "radio_play_count" key is missing.
     */
    @SerializedName("radio_play_count")
    private long radioPlayCount;

    public String getRadioName() {
        return radioName;
    }

    public String getRadioDesc() {
        return radioDesc;
    }

    public String getCoverUrlSmall() {
        return coverUrlSmall;
    }

    public String getRate24AacUrl() {
        return rate24AacUrl;
    }

    public String getRate24TsUrl() {
        return rate24TsUrl;
    }

    public String getRate64AacUrl() {
        return rate64AacUrl;
    }

    public String getRate64TsUrl() {
        return rate64TsUrl;
    }

    public long getRadioPlayCount() {
        return radioPlayCount;
    }

    /**
     * Gson calls a no-argument constructor when one exists, so parsed radios also start with the
     * inherited kind set to "radio".
     */
    public Radio() {
        setKind("radio");
    }
}
