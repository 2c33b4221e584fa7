package com.ximalaya.ting.android.upload.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a stopped upload keeps to resume: the file it was for, the token and host it got, and the
 * contexts of the blocks the server already holds, in order.
 */
public class UploadFileRecord {
    public long fileSize;
    public long modifyTime;
    public int blockSize;
    public String token;
    public String uploadHost;
    public List<String> contexts = new ArrayList<>();
}
