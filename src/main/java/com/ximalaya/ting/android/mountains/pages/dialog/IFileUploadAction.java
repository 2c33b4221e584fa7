/*
 * Two integer codes, one for file upload and one for video upload.
 */
package com.ximalaya.ting.android.mountains.pages.dialog;

public interface IFileUploadAction {
    int FILE_UPLOAD = 1001;
    int VIDEO_UPLOAD = 1002;
}
