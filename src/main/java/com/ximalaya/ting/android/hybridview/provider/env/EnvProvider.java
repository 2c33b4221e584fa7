/*
 * Registers the single action getEnv, which answers with the platform, JS version, the host's
 * debug environment status and the debug flag. The JSON is built inside a try, so any failure
 * while building it answers with a plain fail() instead.
 */
package com.ximalaya.ting.android.hybridview.provider.env;

import com.ximalaya.ting.android.hybridview.HybridEnv;
import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.provider.ActionProvider;
import com.ximalaya.ting.android.hybridview.provider.BaseAction;

import org.json.JSONObject;

/**
 * YA env: getEnv -> {platform, jsVersion, online, debug}.
 */
public class EnvProvider extends ActionProvider {

    public EnvProvider() {
        // Each call builds a fresh object, so values reflect HybridEnv at call time.
        addAction("getEnv", new BaseAction() {
            @Override
            protected boolean needStatRunloop() {
                return false;
            }

            @Override
            public void doAction(IhybridContainer container, JSONObject args, AsyncCallback callback, Component comp, String compPage) {
                super.doAction(container, args, callback, comp, compPage);
                try {
                    JSONObject data = new JSONObject();
                    data.put("platform", "android");
                    data.put("jsVersion", HybridEnv.jsVersion());
                    // The online field carries whatever getHostApplicationDebugEnvStatus returns.
                    data.put("online", HybridEnv.getHostApplicationDebugEnvStatus());
                    data.put("debug", HybridEnv.isDebug());
                    callback.callback(NativeResponse.success(data));
                } catch (Exception e) {
                    callback.callback(NativeResponse.fail());
                }
            }
        });
    }
}
