package com.ximalaya.ting.android.upload.model;

/**
 * The server's answer to mkfile: the file's id, its address and, for audio, its length in seconds.
 */
public class MkFileResponse {
    public long uploadId;
    public String fileUrl;
    public float duration;
}
