/*
 * Keeps one shared upload-queue thread. A static instance, built when the class loads, fills its
 * list from records with uploadFlag 1 for the uid current at that moment. addNewTask appends to
 * that list, start launches the thread at most once, and run loops over the list and then resets
 * isStart.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.audio;

import java.util.ArrayList;
import java.util.List;

public class UploadAlbumThread extends Thread {
    private static UploadAlbumThread instance = new UploadAlbumThread();

    public static UploadAlbumThread getInstance () {
        return instance;
    }

    private List<AudioRecordEntry> uploadList = new ArrayList<>();

    public UploadAlbumThread () {
       // Queries the database on whichever thread first loads the class, because the static
       // instance is created during class initialisation.
       uploadList = AudioSqlHelper.create().queryAllByFlag(1);
    }

    public List<AudioRecordEntry> getUploadList () {
        return uploadList;
    }

    public void addNewTask(AudioRecordEntry task) {
        uploadList.add(task);
    }

    /**
     * Guards start, together with the thread's state, because a Thread may be started only once;
     * a second start throws IllegalThreadStateException.
     */
    public static boolean isStart = false;
    @Override
    public void run() {
        super.run();
        for (int index = 0 ; index< uploadList.size(); index++) {

        }
        isStart = false;
    }

    @Override
    public synchronized void start() {
        // Starts only while the flag is false and the thread is still NEW. After run resets the
        // flag the thread is TERMINATED, so this instance can never start again and later calls do
        // nothing.
        if (!isStart && getState() == State.NEW) {
            super.start();
            isStart = true;
        }

    }
}
