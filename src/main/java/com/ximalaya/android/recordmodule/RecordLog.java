/*
 * Writes a message to the Android error log, but only while the recorder's debug flag is on.
 */
package com.ximalaya.android.recordmodule;

import android.util.Log;

public class RecordLog {

    public static void log(String msg){
        if (RecorderManager.debug) {
            Log.e("Recorder-----LOG", msg);
        }
    }
}
