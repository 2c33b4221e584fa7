/*
 * Describes one recorded file: its path, PCM flag, sample rate, channel count and time span in
 * milliseconds.
 */
package com.ximalaya.android.recordmodule.data;

/**
 * 录音得到的文件的 内容描述信息
 */
public class RecordJsonData {
    public String filePath;
    public boolean isPcm;
    public int sampleRate;
    public int nbChannels;
    public long startTimeMs;
    public long endTimeMs;
}
