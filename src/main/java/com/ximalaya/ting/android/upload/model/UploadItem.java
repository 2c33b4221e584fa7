/*
 * Describes one file to upload and what the server returns for it: an uploadId, a download URL,
 * and an audio duration. The uploadKey joins path and upload type, and ToUploadObject uses it to
 * match server results back to the item. Size is not stored but read from the file system on every
 * request.
 */
package com.ximalaya.ting.android.upload.model;

import android.text.TextUtils;

import java.io.File;

public class UploadItem {
	/**
	 * Sets only the path; uploadKey, uploadType, submitKey and callerType stay null until their
	 * setters run.
	 */
	public UploadItem(String filePath){
		this.filePath = filePath;
	}

	public UploadItem(String filePath, String uploadType, String submitKey, String callerType){
		this.filePath = filePath;
		this.uploadType = uploadType;
		this.submitKey = submitKey;
		// Example: path "/sdcard/a.mp3" with type "audio" gives key "/sdcard/a.mp3_audio", so one
		// file uploaded under two types yields two distinct keys.
		this.uploadKey = filePath + "_" + uploadType;
		this.callerType = callerType;
	}

	/**
	 * Same as the four-argument form but leaves callerType null.
	 */
	public UploadItem(String filePath, String uploadType, String submitKey){
		this.filePath = filePath;
		this.uploadType = uploadType;
		this.submitKey = submitKey;
		this.uploadKey = filePath + "_" + uploadType;
	}
	// 保存文件的标识, 无意义,只需要唯一就可以，可以是filepath + uploadType
	// 找到对应的上传id 或url 时回传，所以两个步骤
	private String uploadKey;
	// 上传文件id,上传音频时用
	private long uploadId;
	// 文件路径
	private String filePath;
	// 文件上传类型, 对应UploadType中的名称uploadType
	private String uploadType;
	// 文件上传后返回的下载url
	private String fileUrl;
	// 服务器返回字段
	private String submitKey;
	// 上传调用类，只是标识该文件的来源
	private String callerType;
	// 上传音频时的时长
	private float duration;

	public String getUploadKey() {
		return uploadKey;
	}
	public void setUploadKey(String uploadKey) {
		this.uploadKey = uploadKey;
	}
	public long getUploadId() {
		return uploadId;
	}
	public void setUploadId(long uploadId) {
		this.uploadId = uploadId;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Returns 0 for a null or empty path or a file that does not exist, so such items add nothing
	 * to totals.
	 */
	public long getFileSize() {
		if (TextUtils.isEmpty(filePath)) {
			return 0;
		}

		File file = new File(filePath);
		if (file.exists()) {
			return file.length();
		}
		return 0;
	}

	public String getUploadType() {
		return uploadType;
	}
	public void setUploadType(String uploadType) {
		this.uploadType = uploadType;
	}

	public String getFileUrl() {
		return fileUrl;
	}
	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}
	public String getSubmitKey() {
		return submitKey;
	}
	public void setSubmitKey(String submitKey) {
		this.submitKey = submitKey;
	}

	public String getCallerType() {
		return callerType;
	}

	public void setCallerType(String callerType) {
		this.callerType = callerType;
	}

	public float getDuration() {
		return duration;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}
}
