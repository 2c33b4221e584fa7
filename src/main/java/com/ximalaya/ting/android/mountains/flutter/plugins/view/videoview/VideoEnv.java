/*
 * Sets up the video module once for the process. It stores the application context and user agent
 * in static fields and initialises the VideoDataSource singleton with a cache config. It also
 * registers a listener that re-reads the user's mobile-network playback setting on the UI thread
 * whenever mobile-network permission is requested. A static flag makes later calls do nothing.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview;

import android.content.Context;

import com.ximalaya.ting.android.mountains.utils.HandleManager;
import com.ximalaya.ting.android.mountains.utils.Use4gUtils;

public class VideoEnv {

    private static boolean mHasInit;
    public static Context sContext;

    public static String sUserAgent;

    public static void init(Context context,String userAgent) {
        if (mHasInit) {
            return;
        }
        sContext = context.getApplicationContext();
        VideoDataSourceConfig config = new VideoDataSourceConfig.Builder(context).diskCacheEnable(true).diskCacheExclude(".flv", "rtmp://").maxDiskCacheSize(256 * 1024 * 1024).maxMemoryCacheSize(2 * 1024 * 1024).build();
        VideoDataSource.getInstance().init(config);
        // A fetcher on a mobile network asks before it waits, so the user's setting answers
        // later, on the main thread.
        VideoDataSource.getInstance().addOnRequestAllowMobileNetworkListener(() -> HandleManager.postOnUIThread(
                () -> VideoDataSource.getInstance().setAllowMobileNetwork(Use4gUtils.isUse4gPlayVideo())));
        sUserAgent = userAgent;
        // The flag is set last, so if any step above throws, init stays unmarked and can be called
        // again.
        mHasInit = true;
    }


    public static boolean hasInit(){
        return mHasInit;
    }

}
