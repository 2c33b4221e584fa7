/*
 * Callback that receives an AudioRecordEntry after AudioSqlHelper inserts or updates it.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.audio;

public interface InsertActionCallback {
    void insertAction ( AudioRecordEntry audioRecord );
}
