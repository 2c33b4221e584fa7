/*
 * Starts the platform. PlatformAPI.init stores the config in PlatfomEnv and sets the open SDK
 * release flag; only in the main process does it then initialize React Native, the open SDK, the
 * player and the file downloader, in that order. The two service getters look up shared services
 * by name in ServiceManager, and refresh reloads the React Native bundles.
 */
package com.ximalaya.android.platform;

import android.app.Application;

import com.ximalaya.android.platform.download.DownloadService;
import com.ximalaya.android.platform.download.outerInterface.IDownloadService;
import com.ximalaya.android.platform.services.ServiceManager;
import com.ximalaya.android.platform.services.http.IHttpService;
import com.ximalaya.android.platform.utils.Utils;
import com.ximalaya.reactnative.ReactNativeApi;
import com.ximalaya.ting.android.opensdk.constants.OpensdkEnvironment;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

public class PlatformAPI {

    public static void init(PlatformConfig platformConfig){
        PlatfomEnv env = PlatfomEnv.getInstance();
        env.init(platformConfig);
        // A testEnv of true makes isRelease false.
        OpensdkEnvironment.isRelease = !platformConfig.testEnv;
        // env.init must run first, since context() throws when no config is stored.
        if(Utils.isMainProcess(env.context())){
            try{
                //初始化RN模块
                ReactNativeApi.init(platformConfig.rnConfig);

                //初始化openSDK
                //设置appkey
                CommonRequest.getInstanse().setAppkey(platformConfig.appKey);
                //初始化
                CommonRequest.getInstanse().init(env.context(),env.openSdkSecret());
                XmPlayerManager.getInstance(env.context()).init(); //初始化播放器

                //初始化下载模块
                DownloadService.initFileDownloader((Application) env.context());
            }catch (Exception e){
                // Any exception skips the remaining steps but is not rethrown; for example, a
                // failure in the appkey call leaves the player and the downloader uninitialized.
                e.printStackTrace();
            }
        }

    }

    public static IHttpService httpService(){
        return ServiceManager.getInstance().getService("http");
    }

    public static IDownloadService downloadService(){
        return ServiceManager.getInstance().getService("download");
    }

    public static void refresh(){
        ReactNativeApi.refreshBundles();
    }

}
