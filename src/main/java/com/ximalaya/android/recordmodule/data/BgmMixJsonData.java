/*
 * Public-field holder for one audio clip's source URL, time window, volume, fades, gain and
 * side-chain string.
 */
package com.ximalaya.android.recordmodule.data;

public class BgmMixJsonData {
    public String url;
    public int startTimeMs;
    public int endTimeMs;
    public int volume;
    public int fadeInTimeMs;
    public int fadeOutTimeMs;
    public int makeUpGain;
    public String sideChain;
}
