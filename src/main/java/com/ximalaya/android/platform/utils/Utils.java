/*
 * Decides whether the calling code runs in the app's main process. It looks up the current pid
 * among the running app processes and compares that process's name with the package name.
 */
package com.ximalaya.android.platform.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class Utils {
    public static boolean isMainProcess(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfoList = null;
        try {
            // If this call throws, the list stays null, mainBundleID is never set and the method
            // returns false.
            procInfoList = manager.getRunningAppProcesses();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String mainBundleID = null;
        if (procInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : procInfoList) {
                if (processInfo.pid == pid) {
                    mainBundleID = processInfo.processName;
                    break;
                }
            }
        }
        // If the pid is not found, mainBundleID stays null and equals returns false. Any process
        // whose name differs from the package name, such as a separately named service process,
        // also gives false.
        return context.getPackageName().equals(mainBundleID);
    }
}
