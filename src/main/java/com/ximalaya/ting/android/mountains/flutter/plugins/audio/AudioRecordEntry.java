/*
 * Holds one saved audio record as public mutable fields that mirror the columns of the audioRecord
 * table, which AudioSqlHelper writes and reads. The m4aPath field maps to the mfouraPath column.
 * The table's uid column has no field here.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.audio;

public class AudioRecordEntry {
    /**
     * Primary key of the row. The full constructor leaves it at 0, so it is only meaningful after
     * a query fills it, and AudioSqlHelper.update matches rows by it.
     */
    public int id;
    public String logoPath;
    public String audioPath;
    public String createTime;
    public String title;
    /** 专辑的id */
    public String albumId;
    public String introduction;
    /** 上传的状态 */
    public int uploadFlag;
    public String duration;
    /** 音频来源 */
    public String fromId;
    public String imageId;
    public String qfChapterId;
    /** 转换后的m4a文件的本地路径  */
    public String m4aPath;
    public String updateTime;
    public String editConfigPath;
    public String tags;

    /**
     * Parameter order differs from field order (audioPath comes first, logoPath fourth), so
     * positional calls must follow this list rather than the fields.
     */
    public AudioRecordEntry (
            String audioPath,
            String createTime,
            String title,
            String logoPath,
            String albumId,
            String introduction,
            int uploadFlag,
            String duration,
            String fromId,
            String imageId,
            String qfChapterId,
            String m4aPath,
            String updateTime,
            String editConfigPath,
            String tags) {

        this.audioPath = audioPath;
        this.createTime = createTime;
        this.title = title;
        this.logoPath = logoPath;
        this.albumId = albumId;
        this.introduction = introduction;
        this.uploadFlag = uploadFlag;
        this.duration = duration;
        this.fromId = fromId;
        this.imageId = imageId;
        this.qfChapterId = qfChapterId;
        this.m4aPath = m4aPath;
        this.updateTime = updateTime;
        this.editConfigPath = editConfigPath;
        this.tags = tags;

    }

    /**
     * Used by the AudioSqlHelper query methods, which then assign every field, id included, from
     * the cursor.
     */
    public AudioRecordEntry () {

    }
}
