/*
 * Holds one download's row as plain fields that DownloadRecordDao copies to and from the
 * DOWNLOAD_RECORD table, column by column. DownloadExcutor keys its live executors by the record
 * id, and DownloadService launches downloads from these records.
 */
package com.ximalaya.android.platform.download.bean;

/**
 * Entity mapped to table "DOWNLOAD_RECORD": one download, keyed by
 * RNUtils.buildUnitId(mediaType, contentId). Status: 0 queued, 1 active, 2 paused, 3 error,
 * 4 done, 6 registered only, -1 invalid. Progress is a whole percent.
 */
public class DownloadRecord {

    /**
     * Maps to the _id INTEGER PRIMARY KEY column. SQLite makes that column the row id, so the row
     * id that updateKeyAfterInsert writes back equals the id that was bound on insert.
     */
    private long id;
    /**
     * Together with mediaType, this is the input to RNUtils.buildUnitId.
     * DownloadExcutor.getDownload recomputes the id from these two fields instead of reading id.
     */
    private long contentId;
    private long groupId;
    /**
     * Nullable. A null is bound as SQL NULL and read back as null, while every numeric field is
     * stored NOT NULL.
     */
    private String mediaType;
    private String downloadUrl;
    private String filePath;
    /**
     * The no-argument constructor leaves this at 0, which is the queued code.
     */
    private int status;
    /**
     * Kept as an int column, so any fraction of a percent is lost before it reaches the database.
     */
    private int downloadProgress;
    private long totalSize;
    private long beginTime;
    private long finishTime;

    public DownloadRecord() {
    }

    /**
     * The parameter order matches columns 0..10, and DownloadRecordDao.readEntity calls this
     * constructor positionally. Swapping two parameters of the same type (for example contentId
     * and groupId, or beginTime and finishTime) would compile but silently swap the stored values.
     */
    public DownloadRecord(long id, long contentId, long groupId, String mediaType, String downloadUrl,
                          String filePath, int status, int downloadProgress, long totalSize,
                          long beginTime, long finishTime) {
        this.id = id;
        this.contentId = contentId;
        this.groupId = groupId;
        this.mediaType = mediaType;
        this.downloadUrl = downloadUrl;
        this.filePath = filePath;
        this.status = status;
        this.downloadProgress = downloadProgress;
        this.totalSize = totalSize;
        this.beginTime = beginTime;
        this.finishTime = finishTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getContentId() {
        return contentId;
    }

    public void setContentId(long contentId) {
        this.contentId = contentId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }
}
