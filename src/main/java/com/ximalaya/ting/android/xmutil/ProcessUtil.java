/*
 * Finds the name of the running process and tells whether it is the application's main process.
 * The name is cached in a static field after the first lookup. The lookup matches this process's
 * pid against ActivityManager's running processes and falls back to reading /proc/<pid>/cmdline.
 */
package com.ximalaya.ting.android.xmutil;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.util.List;

public class ProcessUtil {
    private final static String TAG = "ProcessUtil";
    /**
     * Any non-null result is cached, including the empty string returned on failure, so a failed
     * lookup is not retried.
     */
    private static String processName;

    /**
     * The expected main name is the application's processName, or the package name when that is
     * empty.
     */
    public static boolean isMainProcess(Context context) {

        ApplicationInfo info = context.getApplicationInfo();
        String mainProcName = info != null ? info.processName : null;
        if(TextUtils.isEmpty(mainProcName))
            mainProcName = context.getPackageName();
        String currentProcName = getProcessName(context);
        return mainProcName.equals(TextUtils.isEmpty(mainProcName)?"":currentProcName);
    }

    public static String getProcessName(Context context) {
        if (processName != null) {
            return processName;
        }
        processName = getProcessNameInternal(context);
        return processName;
    }

    private static String getProcessNameInternal(Context context) {
        int pid = android.os.Process.myPid();
        // With a null context this returns "", which getProcessName then caches.
        if (context == null || pid <= 0) {
            return "";
        }
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (null != manager) {
            try {
                // Any exception or failed match here falls through to the /proc read instead of
                // returning.
                List<ActivityManager.RunningAppProcessInfo> infoList = manager.getRunningAppProcesses();
                if (null != infoList) {
                    ActivityManager.RunningAppProcessInfo appProcInfo = null;
                    for (ActivityManager.RunningAppProcessInfo info : infoList) {
                        if (info.pid == pid) {
                            appProcInfo = info;
                            break;
                        }
                    }
                    if (null != appProcInfo) {
                        return appProcInfo.processName;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "getProcessNameInternal exception:" + e.getMessage());
            }

        }

        // Only the first 128 bytes are read, so longer names are truncated.
        byte[] buffer = new byte[128];
        String processName = "";
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/" + pid + "/cmdline");
            int len = in.read(buffer);
            if (len > 0) {
                // cut at the first terminator or non-ASCII byte
                for (int i = 0; i < len; ++i){
                    if ((buffer[i] & 0xFF) <= 0x80 && buffer[i] > 0)
                        continue;
                    // For example, cmdline bytes spelling "com.app:push" followed by a zero byte
                    // give len 12, so the terminator and anything after it are dropped.
                    len = i;
                    break;
                }
                processName = new String(buffer, 0, len);
            }
            return processName;
        } catch (Exception e) {
            Log.e(TAG, "getProcessNameInternal exception:" + e.getMessage());
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        // Reached only after an exception in the /proc read, and then it returns "".
        return processName;
    }
}
