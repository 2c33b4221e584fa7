package com.ximalaya.android.platform.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;

import com.ximalaya.android.platform.PlatfomEnv;
import com.ximalaya.android.platform.PlatformConfig;
import com.ximalaya.android.platform.download.bean.DownloadRecord;
import com.ximalaya.android.platform.download.excutor.IExcutor;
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
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import localserver.LocalServerRule;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Rule
    public LocalServerRule local = new LocalServerRule();

    private final List<String> events = new CopyOnWriteArrayList<>();
    private final IDownloadStatusListener listener = new IDownloadStatusListener() {
        @Override
        public void start(DownloadRecord record) {
            events.add("start");
        }

        @Override
        public void progress(int soFarBytes, int totalBytes) {
            events.add("progress");
        }

        @Override
        public void completed(DownloadRecord record) {
            events.add("completed");
        }

        @Override
        public void paused(DownloadRecord record, int soFarBytes, int totalBytes) {
            events.add("paused");
        }

        @Override
        public void error(DownloadRecord record, Throwable e) {
            events.add("error");
        }

        @Override
        public void cancel(DownloadRecord record) {
            events.add("cancel");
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
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, intent).create().startCommand(0, 1);
    }

    private static DownloadRecord track(long id, String url) {
        DownloadRecord record = new DownloadRecord();
        record.setContentId(id);
        record.setMediaType("track");
        record.setGroupId(7);
        record.setDownloadUrl(url);
        return record;
    }

    private void await(String event) throws InterruptedException {
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    @Test
    public void downloadsTrackIntoDownloadDirAndKeepsRecord() throws Exception {
        service.download(listener, track(11, "http://media.example/download/11.m4a"));
        await("completed");

        long id = RNUtils.buildUnitId("track", 11);
        DownloadRecord record = service.getRecord(id);
        assertEquals(4, record.getStatus());
        assertEquals(100, record.getDownloadProgress());
        File file = new File(record.getFilePath());
        assertEquals(new File(service.getDownloadDir(), String.valueOf(id)), file);
        byte[] served = (byte[]) local.server.state.get("download:/download/11.m4a");
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        assertTrue(events.contains("start") && events.contains("progress"));

        // A new service opens the same database: the record survives a restart.
        assertEquals(4, new DownloadService().getRecord(id).getStatus());
    }

    @Test
    public void pauseResumeAndDelete() throws Exception {
        DownloadRecord record = track(12, "http://media.example/download/12.m4a");
        service.download(listener, record);
        IExcutor excutor = service.getDownloadExcutor(record);
        assertTrue(excutor.pause());
        await("paused");
        assertEquals(2, service.getRecord(RNUtils.buildUnitId("track", 12)).getStatus());

        excutor.start();
        await("completed");
        File file = new File(service.getRecord(RNUtils.buildUnitId("track", 12)).getFilePath());
        assertTrue(file.exists());

        service.getDownloadExcutor(record).delete();
        assertFalse(file.exists());
        assertNull(service.getRecord(RNUtils.buildUnitId("track", 12)));
    }

    @Test
    public void missingFileFails() throws Exception {
        service.download(listener, track(13, "http://media.example/missing/13.m4a"));
        await("error");
        DownloadRecord record = service.getRecord(RNUtils.buildUnitId("track", 13));
        assertNotNull(record);
        assertEquals(3, record.getStatus());
    }

    @Test
    public void notStartingNowOnlyMarksKnownRecords() throws Exception {
        DownloadRecord known = track(14, "http://media.example/download/14.m4a");
        service.download(listener, known);
        await("completed");

        service.download(false, null, known, track(15, "http://media.example/download/15.m4a"));
        assertEquals(6, service.getRecord(RNUtils.buildUnitId("track", 14)).getStatus());
        assertNull(service.getRecord(RNUtils.buildUnitId("track", 15)));
        assertTrue(local.server.log.stream().noneMatch(r -> r.path.equals("/download/15.m4a")));
    }

    @Test
    public void cancelOfPausedDownloadDropsFilesAndRecord() throws Exception {
        DownloadRecord record = track(16, "http://media.example/download/16.m4a");
        service.download(listener, record);
        IExcutor excutor = service.getDownloadExcutor(record);
        excutor.pause();
        await("paused");

        String path = service.getRecord(RNUtils.buildUnitId("track", 16)).getFilePath();
        excutor.delete();
        assertTrue(events.contains("cancel"));
        assertFalse(new File(path).exists() || new File(path + ".temp").exists());
        assertNull(service.getRecord(RNUtils.buildUnitId("track", 16)));
        assertFalse(service.getAllDownload().contains(excutor));
    }
}
