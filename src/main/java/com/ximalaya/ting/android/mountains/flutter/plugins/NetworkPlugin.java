/*
 * Reports the device network type to Flutter, both on request and as a stream of changes.
 * "getNetworkType" answers with the current type from NetWorkStatusManager.
 * "registerNetworkListener" adds this plugin as a listener, and its netChanged pushes a
 * "networkType" map to the "XMFlutter.XMNetworkEvent" sink stored in onListen. The listener is
 * removed by "unRegisterNetworkListener" and also when the Flutter view is destroyed.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import android.text.TextUtils;

import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.utils.NetWorkStatusManager;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterNativeView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class NetworkPlugin extends XMMethodChannel.XMMethodCallHandler implements NetWorkStatusManager.NetWorkStatusChangeListener {
    private final EventChannel eventChannel;
    /**
     * Weak reference, so events are skipped when no sink has been set or the sink was collected.
     */
    private WeakReference<EventChannel.EventSink> eventSinkWeakReference;
    private final static String NAME = "XMNetWorkPlugin";
    /**
     * Starts empty, so the first non-empty type differs from it and is sent.
     */
    private String lastNetworkType = "";

    public NetworkPlugin(PluginRegistry.Registrar registrar) {
        super(registrar);
        eventChannel = new EventChannel(registrar.messenger(),"XMFlutter.XMNetworkEvent");
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink eventSink) {
                eventSinkWeakReference = new WeakReference<>(eventSink);
            }

            @Override
            public void onCancel(Object arguments) {

            }
        });

        registrar.addViewDestroyListener(new PluginRegistry.ViewDestroyListener() {
            @Override
            public boolean onViewDestroy(FlutterNativeView flutterNativeView) {
                // Unregisters so the manager stops calling into a plugin whose view is gone.
                NetWorkStatusManager.getInstance().removeNetWorkStatusListener(NetworkPlugin.this);
                return false;
            }
        });
    }

    @Override
    public void realMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method){
            case "getNetworkType":
                getNetWorkType(result);
                break;

            case "registerNetworkListener":
                NetWorkStatusManager.getInstance().addNetWorkStatusListener(this);
                result.success(null);
                break;

            case "unRegisterNetworkListener":
                NetWorkStatusManager.getInstance().removeNetWorkStatusListener(this);
                result.success(null);
                break;

        }
    }

    private void getNetWorkType(MethodChannel.Result result){
        String type = NetWorkStatusManager.getInstance().getNetWorkType();
        Map<String,String> json = new HashMap<>();
        json.put("networkType",type);
        result.success(json);
    }


    @Override
    public void netChanged(NetWorkStatusManager.NetWorkModel model) {
        String networkType = model.networkType;
        Map<String,String> json = new HashMap<>();
        json.put("networkType",networkType);
        //限制重复
        if (eventSinkWeakReference != null && !TextUtils.equals(networkType,lastNetworkType)){
            EventChannel.EventSink sink = eventSinkWeakReference.get();
            if (sink != null){
                sink.success(json);
                lastNetworkType = networkType;
            }
        }
    }

    @Override
    public String getName() {
        return NAME;
    }
}
