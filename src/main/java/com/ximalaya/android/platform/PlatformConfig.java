/*
 * Carries the settings that PlatformAPI.init needs: the context, the HTTP and React Native
 * configs, the open SDK secret and app key, and the test flag. Builder collects them through
 * chained setters, and build copies them into a new PlatformConfig, so each build call yields a
 * separate object.
 */
package com.ximalaya.android.platform;

import android.content.Context;

import com.ximalaya.android.platform.services.http.HttpConfig;
import com.ximalaya.reactnative.ReactNativeConfig;

public class PlatformConfig {

    public Context context;
    public HttpConfig httpConfig;
    public ReactNativeConfig rnConfig;
    public String openSdkSecret;
    public boolean testEnv;
    public String appKey;

    public static class Builder{

        private Context context;
        private HttpConfig httpConfig;
        private ReactNativeConfig rnConfig;
        private String openSdkSecret;
        private boolean testEnv;
        public String appKey;

        /**
         * Only the application context is kept, so passing an Activity does not hold on to it; a
         * null context throws here.
         */
        public Builder(Context context){
            this.context = context.getApplicationContext();
        }


        public Builder httpConfig(HttpConfig config){
            httpConfig = config;
            return this;
        }

        public Builder rnConfig(ReactNativeConfig config){
            rnConfig = config;
            return this;
        }

        public Builder openSdkSecret(String openSdkSecret){
            this.openSdkSecret = openSdkSecret;
            return this;
        }

        public Builder appKey(String appKey){
            this.appKey = appKey;
            return this;
        }
        public Builder testEnv(boolean env){
            testEnv = env;
            return this;
        }

        /**
         * Fields that were never set stay null, and testEnv stays false.
         */
        public PlatformConfig build(){
            PlatformConfig config = new PlatformConfig();
            config.context = context;
            config.httpConfig = httpConfig;
            config.rnConfig = rnConfig;
            config.openSdkSecret = openSdkSecret;
            config.testEnv = testEnv;
            config.appKey = appKey;
            return config;
        }
    }
}
