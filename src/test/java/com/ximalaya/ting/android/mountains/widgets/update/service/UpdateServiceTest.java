/*
 * Robolectric tests of the app-update download in UpdateService. download publishes a 9.9.9
 * release on the local server, mounts external storage, starts the platform and MainActivity,
 * waits for the update dialog and taps its update button. It then runs the service with the intent
 * that click started, optionally with an MD5 the file won't match. Each test waits for the first
 * notification to show a success or failure text, then checks the files in qunfeng/update or the
 * service's state.
 */
package com.ximalaya.ting.android.mountains.widgets.update.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.pages.main.MainActivity;
import com.ximalaya.ting.android.mountains.pages.main.MainActivityTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import localserver.AppStateRule;
import localserver.LocalServerRule;
import localserver.MainEndpoints;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    @Rule
    public AppStateRule appState = new AppStateRule();
    @Rule
    public LocalServerRule serverRule = new LocalServerRule();

    private final MainApplication app = MainApplication.getInstance();


    /** The update dialog's button starts the service as MainActivity's version check sets it up. */
    private File download(byte[] apk, String md5) throws Exception {
        // The release carries the APK bytes the service will download. Storage is mounted before
        // the service runs; the last test shows that without storage the download fails.
        MainEndpoints.release(serverRule.server, "9.9.9", "", false, apk);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.initPlatform();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog shows only after the version check answers, so the test polls until it is
        // showing.
        MainActivityTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_update).performClick();
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        if (md5 != null) { // an MD5 that the file does not match
            start.putExtra(UpdateService.KEY_APK_MD5, md5);
        }
        // Creates the service and calls onStartCommand with flags 0 and start id 1, as a single
        // start request would.
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        return new File(Environment.getExternalStorageDirectory(), "qunfeng/update");
    }

    /**
     * Deterministic content: each byte is the low 8 bits of i × 31; e.g. i = 9 gives 279, stored
     * as 23.
     */
    private static byte[] apk() {
        byte[] apk = new byte[20000];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
        return apk;
    }

    /**
     * A download that matches its MD5 is saved as qunfeng_9.9.9.apk with the same bytes. The first
     * notification reads download succeeded, tap to install, and its intent views the file as an
     * Android package.
     */
    @Test
    public void downloadsTheApkChecksItsMd5AndOffersTheInstall() throws Exception {
        byte[] apk = apk();
        File dir = download(apk, null);
        File done = new File(dir, "qunfeng_9.9.9.apk");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        MainActivityTest.await(() -> !shadowOf(nm).getAllNotifications().isEmpty()
                && "下载成功，点击安装".equals(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText()));
        assertArrayEquals(apk, Files.readAllBytes(done.toPath()));
        Intent install = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /**
     * With an MD5 the file doesn't match, the notification reports failure, and neither the final
     * .apk nor the .temp download file is left in the directory.
     */
    @Test
    public void aWrongMd5DiscardsTheFile() throws Exception {
        File dir = download(apk(), "00000000000000000000000000000000");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        MainActivityTest.await(() -> !shadowOf(nm).getAllNotifications().isEmpty()
                && "下载失败".equals(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText()));
        assertFalse(new File(dir, "qunfeng_9.9.9.apk").exists());
        assertFalse(new File(dir, "qunfeng_9.9.9.temp").exists());
        assertNotNull(nm);
    }

    /**
     * With storage unmounted, a start intent that names the APK and URL directly, with no MD5,
     * ends with a failure notification and the service stopping itself.
     */
    @Test
    public void withoutStorageTheDownloadIsReportedFailedAndTheServiceStops() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Intent start = new Intent(app, UpdateService.class).putExtra(UpdateService.KEY_APK_NAME, "qunfeng_9.9.9")
                .putExtra(UpdateService.KEY_DOWNLOAD_URL, "http://update.example/apk/qunfeng-9.9.9.apk");
        UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        MainActivityTest.await(() -> !shadowOf(nm).getAllNotifications().isEmpty()
                && "下载失败".equals(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText()));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
