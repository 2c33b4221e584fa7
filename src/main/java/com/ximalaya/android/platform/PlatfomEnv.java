/*
 * Holds the PlatformConfig for the whole process in a lazily created singleton. init stores the
 * config and, when a React Native config is present, appends a PlatformPackage to that config's
 * package list. The context, httpConfig and openSdkSecret getters read from the stored config and
 * throw if init has not run, while getConfig simply returns null.
 */
package com.ximalaya.android.platform;

import android.content.Context;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.ximalaya.android.platform.react.PlatformPackage;
import com.ximalaya.android.platform.services.http.HttpConfig;

import java.util.ArrayList;
import java.util.List;

public class PlatfomEnv {
    private static PlatfomEnv instance;
    private PlatformConfig config;

    public static PlatfomEnv getInstance() {
        if(instance == null){
            synchronized (PlatfomEnv.class){
                if(instance == null){
                    instance = new PlatfomEnv();
                }
            }
        }
        return instance;
    }
    public void init(@NonNull PlatformConfig config) {
        this.config = config;
        if (this.config.rnConfig != null){
            List<ReactPackage> packages = config.rnConfig.packages;
            // A missing list is replaced so that PlatformPackage can still be added, and the new
            // list is written back to rnConfig.
            if(packages == null){
                packages = new ArrayList<>();
            }
            packages.add(new PlatformPackage());
            config.rnConfig.packages = packages;
        }
    }


    public Context context(){
        checkConfig();
        return config.context;
    }

    public PlatformConfig getConfig() {
        return config;
    }

    private void checkConfig() {
        if(config == null){
            throw new NullPointerException("PlatformConfig 为null");
        }
    }

    public HttpConfig httpConfig(){
        checkConfig();
        return config.httpConfig;
    }

    public String openSdkSecret(){
        checkConfig();
        return config.openSdkSecret;
    }
}
