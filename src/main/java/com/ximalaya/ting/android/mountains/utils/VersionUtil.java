/*
 * Detects on each launch whether the app was freshly installed or upgraded, by comparing the
 * package versionCode with the one saved on the previous launch, and records first-open timestamps
 * for those cases. init must run first: it fills the two static flags and the context that the
 * timestamp getters and releaseRecordVersion read. closeAndroidPDialog is unrelated to versions
 * and uses reflection on API 28 to mark the hidden API warning as already shown.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 版本管理
 *
 */
public class VersionUtil {
    private static boolean isNewVersion;//是否是新版本
    private static boolean isNewInstall;//是否新安装

    private static Context context;
    private static final String SPKEY_VERSION_RECORD = "SPKEY_VERSION_RECORD";
    private static final String SPKEY_FIRST_OPEN_NEW_VERSION = "SPKEY_FIRST_OPEN_NEW_VERSION";
    private static final String SPKEY_FIRST_OPEN_NEW_INSTALL = "SPKEY_FIRST_OPEN_NEW_INSTALL";

    /**
     * 重要，使用依赖，先执行初始化
     *
     * @param _context
     */
    public static void init(Context _context) {
        // Keeps the application context rather than the given one, so a passed Activity is not
        // held by this static field.
        context = _context.getApplicationContext();
        // Flags are cleared first so that, if the package lookup fails, both stay false.
        isNewVersion = false;
        isNewInstall = false;
        PackageInfo packageInfo = null;
        try {
            packageInfo = _context.getPackageManager().getPackageInfo(
                    _context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            int versionRecord = QFSharedPreferencesUtil.getInstance(_context).getInt(SPKEY_VERSION_RECORD, 0);
            int versionCode = packageInfo.versionCode;
            // A stored 0 means no earlier record, so it counts as a new install and never as a new
            // version. For example, record 0 gives install true and version false; record 5 with
            // versionCode 6 gives install false and version true; record 6 with versionCode 6
            // gives both false.
            isNewInstall = versionRecord == 0;
            isNewVersion = versionRecord != versionCode && versionRecord != 0;
            // The current code is written back on every init, so the next launch of the same
            // version sees neither flag.
            QFSharedPreferencesUtil.getInstance(_context).saveInt(SPKEY_VERSION_RECORD, versionCode);

            if (isNewVersion || isNewInstall) {
                QFSharedPreferencesUtil.getInstance(_context).saveLong(SPKEY_FIRST_OPEN_NEW_VERSION, System.currentTimeMillis());
            }
            // A zero record never makes isNewVersion true, so this runs on every new install.
            if (isNewInstall && !isNewVersion) {
                QFSharedPreferencesUtil.getInstance(_context).saveLong(SPKEY_FIRST_OPEN_NEW_INSTALL, System.currentTimeMillis());
            }
        }
    }

    /**
     * 是否是新安装
     *
     * @return 新安装true，否则false
     */
    public static boolean isNewInstall() {
        return isNewInstall;
    }

    /**
     * 是否是新版本
     *
     * @return 新版本true，否则false
     */
    public static boolean isNewVersion() {
        return isNewVersion;
    }

    /**
     * 获取 app新版本（或新安装）后第一次打开的时间
     *
     * @return 时间戳
     */
    public static long getAppFirstOpenAfterNewVersion() {
        return QFSharedPreferencesUtil.getInstance(context).getLong(SPKEY_FIRST_OPEN_NEW_VERSION);
    }

    /**
     * 获取 app安装后第一次打开的时间
     *
     * @return 时间戳
     */
    public static long getAppFirstOpenAfterNewInstall() {
        return QFSharedPreferencesUtil.getInstance(context).getLong(SPKEY_FIRST_OPEN_NEW_INSTALL);
    }

    /**
     * 重置版本记录
     */
    public static void releaseRecordVersion() {
        // Writing 0 makes the next init treat the app as a new install.
        QFSharedPreferencesUtil.getInstance(context).saveInt(SPKEY_VERSION_RECORD, 0);
    }

    /**
     * Android P 上关闭隐藏 API 警告弹窗
     */
    public static void closeAndroidPDialog() {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.P) {
            return;
        }
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each reflective step has its own try, so a failure in the first does not skip this one.
        // Setting mHiddenApiWarningShown on the current ActivityThread makes the platform treat
        // the warning as already shown.
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
