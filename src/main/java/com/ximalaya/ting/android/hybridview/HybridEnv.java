/*
 * Holds process-wide static settings for the hybrid web layer: the Application set by init, a
 * user-agent string, a debug flag and an optional host callback whose boolean defaults to true
 * when none is set. getResource, getPackageName and jsVersion all read the stored Application, so
 * init should run before them. jsVersion reads the bundled ya/ya.js asset once and caches the
 * version it finds.
 */
package com.ximalaya.ting.android.hybridview;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ximalaya.ting.android.hybridview.component.utils.StreamUtils;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HybridEnv {
    /**
     * Default user agent, returned until setUserAgent replaces it.
     */
    private static String customUa = "ximalaya_android";
    private static Application appContext;
    private static HostApplicationDebugEnvStatus hostApplicationDebugEnvStatus;
    private static boolean debug = false;
    /**
     * Last host status seen by isDebug; starts true to match the value
     * getHostApplicationDebugEnvStatus gives when no callback is set.
     */
    private static boolean oldNetWorkOnlineStatus = true;

    public static void setDebug(boolean isDebug) {
        HybridEnv.debug = isDebug;
    }

    public static boolean isDebug(){
        // Only in debug mode, a change in the host status is recorded and logged; the method still
        // returns just the debug flag.
        if(debug && oldNetWorkOnlineStatus != getHostApplicationDebugEnvStatus()){
            oldNetWorkOnlineStatus = getHostApplicationDebugEnvStatus();
            Log.i("HybridEnv","should remove cache data zip file");
        }
        return debug;
    }

    public interface HostApplicationDebugEnvStatus extends NoProguard {
        boolean isOnline();
    }

    public static void setHostApplicationDebugEnvStatus(HostApplicationDebugEnvStatus debugEnvStatus){
        hostApplicationDebugEnvStatus = debugEnvStatus;
    }

    public static boolean getHostApplicationDebugEnvStatus(){
        // Without a registered callback the status reads as true.
        if(hostApplicationDebugEnvStatus != null)
            return hostApplicationDebugEnvStatus.isOnline();

        return true;
    }

    public static String getUserAgent() {
        return customUa;
    }

    public static void setUserAgent(String UA) {
        customUa = UA;
    }

    public static void init(Application context) {
        appContext = context;
    }

    public static Application getAppContext() {
        return appContext;
    }

    /**
     * Resolves a resource id by name and type in the app's own package; -1 means init has not run,
     * while getIdentifier itself gives 0 for an unknown name.
     */
    public static int getResource(String name, String defType) {
        final Context context = HybridEnv.getAppContext();
        if (context != null) {
            String pkgname = context.getPackageName();
            return context.getResources().getIdentifier(name, defType, pkgname);
        } else {
            return -1;
        }
    }

    public static String getPackageName(){
        if(appContext == null){
            // Fallback package name used before init stores an Application.
            return "com.ximalaya.ting.android";
        }else{
            return appContext.getPackageName();
        }

    }

    /**
     * Cached version; empty means it has not been read yet.
     */
    private static String jsVersion;

    /**
     * 从Assets里读取YA对象的版本号
     */
    public static String jsVersion() {
        // Once set, including the "1.0.0" fallback after a failed read, the asset is not read
        // again.
        if (!TextUtils.isEmpty(jsVersion)) {
            return jsVersion;
        }

        // Set before reading so any failure (no Application yet, missing asset, no match) leaves
        // "1.0.0".
        jsVersion = "1.0.0";

        InputStream inputStream = null;
        try {
            Application context = HybridEnv.getAppContext();
            inputStream = context.getAssets().open("ya/ya.js");
            String string = StreamUtils.copyStreamToString(inputStream);
            // Matches text such as version: '2.3.10' or version:"2.3.10"; the replaceAll below
            // strips everything but digits and dots, leaving "2.3.10".
            Pattern p = Pattern.compile("version:\\s?('|\")[0-9]+\\.[0-9]+\\.[0-9]+('|\")");
            Matcher m = p.matcher(string);
            if (m.find()) {
                String version = m.group();
                if (!TextUtils.isEmpty(version)) {
                    jsVersion = version.replaceAll("[^0-9.]", "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(inputStream);
        }

        return jsVersion;
    }
}
