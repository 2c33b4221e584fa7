package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui.dialog;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import androidx.exifinterface.media.ExifInterface;

/**
 * Helpers of the page dialogs: whether one is showing, the leak flush after a dismiss, and the
 * rotation of a photo file.
 */
public class ViewUtil {
    private static volatile boolean hasDialogShow;

    public static void setHasDialogShow(boolean show) {
        hasDialogShow = show;
    }

    /**
     * A dismissed dialog's listeners stay referenced by the last Message a looper thread handled
     * until it handles another; once idle, an empty message is sent to release them.
     */
    public static void flushStackLocalLeaks(final Looper looper) {
        final Handler handler = new Handler(looper);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        handler.sendMessageAtFrontOfQueue(Message.obtain());
                        return false;
                    }
                });
            }
        });
    }

    /**
     * @return the clockwise rotation (0, 90, 180 or 270) recorded in the photo's EXIF data
     */
    public static int getBitmapDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
