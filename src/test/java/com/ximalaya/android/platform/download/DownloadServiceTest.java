/*
 * Robolectric test of DownloadService against the local test server. setUp inits the platform,
 * starts FileDownloader's service inside the test process, fakes free disk space for a tracks dir
 * and points the service at it. The listener records completed events in a list that await polls
 * while running the main looper. The test checks that a download call with false marks an
 * already-known record, and neither registers nor fetches a new one.
 */
package com.ximalaya.android.platform.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;

import com.ximalaya.android.platform.PlatfomEnv;
import com.ximalaya.android.platform.PlatformConfig;
import com.ximalaya.android.platform.download.bean.DownloadRecord;
import com.ximalaya.android.platform.download.outerInterface.IDownloadStatusListener;
import com.ximalaya.android.platform.utils.RNUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import localserver.LocalServerRule;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Rule
    public LocalServerRule local = new LocalServerRule();

    /**
     * A thread-safe list, so completion callbacks can append while await reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final IDownloadStatusListener listener = new IDownloadStatusListener() {
        @Override
        public void completed(DownloadRecord record) {
            events.add("completed");
        }
    };

    private Application app;
    private DownloadService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PlatfomEnv.getInstance().init(new PlatformConfig.Builder(app).build());
        DownloadService.initFileDownloader(app);
        startDownloaderService(app);
        service = new DownloadService();
        File dir = new File(app.getExternalFilesDir(null), "tracks");
        dir.mkdirs();
        // Fakes the file system's stats for the dir, with 1 << 20 blocks of which 1 << 19 are free
        // and available, so the free-space check does not stop the download.
        ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
        service.setDownloadDir(dir.getPath() + File.separator);
    }

    @After
    public void tearDown() {
        // FileDownloader's singletons outlive the test's application: let the next one bind anew.
        FileDownloader.getImpl().unBindService();
    }

    /** Plays the system's part: starts FileDownloader's service in this process, as the app's settings ask. */
    static void startDownloaderService(Application app) {
        Intent intent = new Intent(app, FileDownloadService.SharedMainProcessService.class);
        // Creates the service and delivers one start command, with flags 0 and start id 1, as the
        // system would.
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, intent).create().startCommand(0, 1);
    }

    private static DownloadRecord track(long id, String url) {
        DownloadRecord record = new DownloadRecord();
        record.setContentId(id);
        record.setMediaType("track");
        // Records are looked up by a unit id built from the media type and the content id, as the
        // test does with RNUtils.buildUnitId.
        record.setGroupId(7);
        record.setDownloadUrl(url);
        return record;
    }

    private void await(String event) throws InterruptedException {
        // Polls up to 500 times; each round runs the main looper for 20 ms of its clock, then
        // sleeps 20 ms of real time, so it waits about ten seconds at most.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    @Test
    public void notStartingNowOnlyMarksKnownRecords() throws Exception {
        DownloadRecord known = track(14, "http://media.example/download/14.m4a");
        service.download(listener, known);
        await("completed");

        // Called with false and no listener: the first record has finished downloading, while the
        // second was never seen.
        service.download(false, null, known, track(15, "http://media.example/download/15.m4a"));
        assertEquals(6, service.getRecord(RNUtils.buildUnitId("track", 14)).getStatus());
        assertNull(service.getRecord(RNUtils.buildUnitId("track", 15)));
        // The server's request log shows no fetch of the new track was even started.
        assertTrue(local.server.log.stream().noneMatch(r -> r.path.equals("/download/15.m4a")));
    }
}
