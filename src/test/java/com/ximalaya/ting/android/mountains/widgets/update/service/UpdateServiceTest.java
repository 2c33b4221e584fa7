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
import android.os.Looper;

import com.ximalaya.ting.android.mountains.MainApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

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

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private File download(byte[] apk, String md5) throws Exception {
        MainEndpoints.release(serverRule.server, "9.9.9", "", false, apk);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent start = new Intent(app, UpdateService.class)
                .putExtra(UpdateService.KEY_APK_NAME, "qunfeng")
                .putExtra(UpdateService.KEY_DOWNLOAD_URL, "http://qf.example/apk/qunfeng-9.9.9.apk")
                .putExtra(UpdateService.KEY_APK_SIZE, apk.length)
                .putExtra(UpdateService.KEY_APK_MD5, md5);
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        return new File(Environment.getExternalStorageDirectory(), "qunfeng/update");
    }

    private static byte[] apk() {
        byte[] apk = new byte[20000];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
        return apk;
    }

    @Test
    public void downloadsTheApkChecksItsMd5AndOffersTheInstall() throws Exception {
        byte[] apk = apk();
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        File dir = download(apk, md5);
        File done = new File(dir, "qunfeng.apk");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(nm).getAllNotifications().isEmpty()
                && "下载成功，点击安装".equals(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText()));
        assertArrayEquals(apk, Files.readAllBytes(done.toPath()));
        Intent install = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void aWrongMd5DiscardsTheFile() throws Exception {
        File dir = download(apk(), "00000000000000000000000000000000");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(nm).getAllNotifications().isEmpty()
                && "下载失败".equals(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText()));
        assertFalse(new File(dir, "qunfeng.apk").exists());
        assertFalse(new File(dir, "qunfeng.temp").exists());
        assertNotNull(nm);
    }
}
