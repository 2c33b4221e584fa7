/*
 * Immutable pair of an integer level and a flag that says whether that level was specially
 * adjusted; both are fixed at construction and read through getters.
 */
package com.ximalaya.android.recordmodule.data;

/**
 * 检测人声 得到的信息
 */
public class VoiceFeature {
    /**
     * 音量
     */
    private final int value;

    /**
     * 是否对音量进行特殊处理
     */
    private final boolean isModified;

    public VoiceFeature(int value, boolean isModified) {
        this.value = value;
        this.isModified = isModified;
    }

    public int getValue() {
        return value;
    }

    public boolean isModified() {
        return isModified;
    }
}
