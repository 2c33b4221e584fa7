/*
 * Lets Flutter read and switch the backend environment through static Environment calls.
 * realMethodCall requires an activity, then routes getEnv, getHost and setEnv, and other names get
 * notImplemented. setEnv changes the global environment code and asks the account service to log
 * out before it replies.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class EnvPlugin extends XMMethodChannel.XMMethodCallHandler {

    public static final String NAME = "XMEnv";

    public EnvPlugin(PluginRegistry.Registrar registrar) {
        super(registrar);
    }

    @Override
    public void realMethodCall(MethodCall call, MethodChannel.Result result) {
        if (registrar.activity() == null) {
            result.error("error", "registrar.activity() == null", null);
            return;
        }

        switch (call.method) {
            case "getEnv": {
                getEnv(result);
                break;
            }
            case "getHost": {
                // getHost reads a qfHost entry from the argument map, while setEnv takes the whole
                // arguments value as a single Boolean.
                getHost((Boolean)(call.argument("qfHost")),result);
                break;
            }
            case "setEnv": {
                setEnv((Boolean)call.arguments, result);
                break;
            }
            default: {
                result.notImplemented();
            }
        }
    }

    /**
     * true selects ENV_ONLINE and false selects ENV_TEST; the logout follows every call, even when
     * the environment already had that value.
     */
    private void setEnv(boolean envType, MethodChannel.Result result) {
        if (envType){
            Environment.setEnvCode(Environment.ENV_ONLINE);
        }else {
            Environment.setEnvCode(Environment.ENV_TEST);
        }

        ((IAccountService) ServiceManager.getInstance().getService("account")).toLogout();
        result.success(null);
    }

    private void getEnv(MethodChannel.Result result) {
        String envType = Environment.getEnvString();

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("envType", envType);
        result.success(resultMap);
    }

    private void getHost(boolean qfHost, MethodChannel.Result result){
        // A qfHost of true gives Environment.getHost(), and false gives getXMLYHost().
        String host = qfHost ? Environment.getHost() : Environment.getXMLYHost();
        result.success(host);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
