/*
 * Callbacks a recorder uses to report recording progress, errors, interruptions and reaching the
 * maximum duration, microphone and headset changes, pre-play and background-music progress, mixed
 * sample data, and the completion or failure of final-file creation and mixing. Times are in
 * milliseconds, except onAudioPrePlayPercent. onMixRecordByteData passes a short array together
 * with an offset and a size counted in shorts, so only that slice holds the data.
 */
package com.ximalaya.android.recordmodule.listener;

/**
 * 录制时，给外部一些反馈
 */
public interface RecordListener {

    /**
     * 录音进度：ms
     */
    void onRecordProgress(int offsetMs);


    /**
     * 出现音频错误
     */
    void onRecordError(String msg);
    
    /**
     * 录音中断
     */
    void onRecordInterrupt();

    /**
     * 录制达到最大时长
     */
    void onMaxRecordTimeArrive();

    /**
     * 闭麦
     */
    void onMicClosed();

    /**
     * 开麦
     */
    void onMicOpen();

    /**
     * 合成文件进度：ms
     */
    void onCreateFinalFileProgress(int offsetMs);

    /**
     * 录音合并完成
     */
    void onMixingComplete();


    /**
     * 耳机插入
     */
    void onHeadsetPluggedIn();

    /**
     * 耳机拔出
     */
    void onHeadsetPullOut();

    /**
     * 预先播放进度
     */
    void onAudioPrePlayPercent(double percent);

    /**
     * 预先播放进度 ms
     */
    void onAudioPrePlayMs(int offset);

    /**
     * 预先播放完成
     */
    void onAudioPrePlayComplete();

    /**
     * 背景音乐播放进度
     */
    void onBgMusicPlayProgress(int ms);



    /**
     * 添加混音 数据
     */
    void onMixRecordByteData(short[] samples, int offsetInShorts, int sizeInShorts);

    void onVoiceFeatureAdded(int feature);

    /**
     * 混音合并完成
     */
    void onMixRecordComplete();

    /**
     * 混音合并失败
     */
    void onMixingError(String msg);


}
