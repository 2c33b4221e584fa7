/*
 * Tracks network connectivity in one process-wide instance. registerNetworkChange installs a
 * single broadcast receiver for connectivity and Wi-Fi changes, and on each broadcast the receiver
 * reads the current state and hands a NetWorkModel to every registered listener. getNetWorkType
 * sorts the active network into "wifi", "2G", "3G", "4G", "no" or "unknown" through the
 * ConnectivityManager of MainApplication.getInstance(), so these queries need no Context argument.
 * toastNetChanged keeps an isWifi flag so that the mobile-data warning shows once per switch away
 * from Wi-Fi rather than on every broadcast.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.widgets.CustomToast;

import java.util.ArrayList;
import java.util.List;

public class NetWorkStatusManager {
    private NetworkBroadcastReceiver networkBroadcastReceiver;
    /**
     * Eagerly created singleton; the receiver, the listener list and isWifi are all shared through
     * this one instance.
     */
    private static NetWorkStatusManager instance = new NetWorkStatusManager();
    private List<NetWorkStatusChangeListener> listeners = new ArrayList<>();
    /**
     * Starts true, so the first connected mobile model after startup also shows the mobile-data
     * toast.
     */
    private boolean isWifi = true;

    public static NetWorkStatusManager getInstance() {
        return instance;
    }

    /**
     * 注册网络状态监听
     */
    public void registerNetworkChange(Context context) {
        // A second call does nothing while a receiver is held; the receiver is bound to the
        // Context passed in here.
        if (networkBroadcastReceiver == null) {
            networkBroadcastReceiver = new NetworkBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            context.registerReceiver(networkBroadcastReceiver, intentFilter);
        }
    }


    /**
     * 取消网络状态监听
     */
    public void unRegisterNetWorkChange(Context context) {
        try {
            if (networkBroadcastReceiver != null) {
                context.unregisterReceiver(networkBroadcastReceiver);
                // The field is cleared only after unregisterReceiver returns, so if it throws, the
                // field stays set and later registerNetworkChange calls do nothing.
                networkBroadcastReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 添加网络状态监听到列表
     */
    public void addNetWorkStatusListener(NetWorkStatusChangeListener listener) {
        // Duplicates are detected with equals and ignored; a null listener may be added but is
        // skipped when broadcasts are delivered.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 移除监听
     */
    public void removeNetWorkStatusListener(NetWorkStatusChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * 获取网络状态
     */
    public String getNetWorkType() {
        // Not connected gives "no", Wi-Fi gives "wifi", mobile goes through parseNetName, and any
        // other connected type keeps "unknown".
        String netType = DEFAULT;
        NetworkInfo networkInfo = getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                netType = WIFI;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                int subType = networkInfo.getSubtype();
                String subTypeName = networkInfo.getSubtypeName();
                netType = parseNetName(subType, subTypeName);
            }
        } else {
            netType = NONE;
        }
        return netType;
    }

    /**
     * 是否为2G、3G,4G。
     */
    public boolean is4g() {
        // True for any mobile result ("2G", "3G" or "4G"), not only 4G; false for "wifi", "no" and
        // "unknown".
        String type = getNetWorkType();
        return !(TextUtils.equals(type, WIFI)
                || TextUtils.equals(type, NONE)
                || TextUtils.equals(type, DEFAULT));
    }

    /**
     * 解析网络质量
     */
    private static String parseNetName(int subType, String subTypeName) {
        // Listed subtypes map directly; any other subtype counts as "3G" only if its name is
        // TD-SCDMA, WCDMA or CDMA2000, ignoring case, and otherwise gives "unknown".
        String netName;
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GPRS:
                netName = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                netName = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                netName = "4G";
                break;
            default:
                if (subTypeName != null
                        && (subTypeName.equalsIgnoreCase("TD-SCDMA")
                        || subTypeName.equalsIgnoreCase("WCDMA")
                        || subTypeName.equalsIgnoreCase("CDMA2000"))) {
                    netName = "3G";
                } else {
                    netName = DEFAULT;
                }
                break;
        }
        return netName;
    }

    /**
     * 展示网络状态变更Toast
     */
    public void toastNetChanged(NetWorkModel netWorkModel) {
        // Disconnected always toasts. A mobile type toasts only when isWifi was true and then
        // clears it, and Wi-Fi sets it again. A connected model with type "no" or "unknown" leaves
        // the flag unchanged.
        if (!netWorkModel.connected) {
            CustomToast.showErrorToast("请检查网络配置", Toast.LENGTH_SHORT);
        } else if (!TextUtils.equals(WIFI, netWorkModel.networkType)
                && !TextUtils.equals(NONE, netWorkModel.networkType)
                && !TextUtils.equals(DEFAULT, netWorkModel.networkType)) {
            if (isWifi) {
                isWifi = false;
                CustomToast.showErrorToast("您正在使用流量播放", Toast.LENGTH_SHORT);
            }
        } else if (TextUtils.equals(WIFI, netWorkModel.networkType)) {
            isWifi = true;
        }
    }


    public NetworkInfo getActiveNetworkInfo() {
        NetworkInfo info = null;
        // If the application instance is null this returns null, which getNetWorkType reports as
        // "no" and isNetworkConnected as false.
        Context context = MainApplication.getInstance();
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                info = connectivityManager.getActiveNetworkInfo();
            }
        }
        return info;
    }

    public boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // Uses isConnectedOrConnecting while getNetWorkType uses isConnected, so while a network
        // is still connecting a model can carry connected = true with type "no".
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * 描述：网络状态变化时需要复写 的方法
     */
    public interface NetWorkStatusChangeListener {
        void netChanged(NetWorkModel netWorkModel);
    }

    /**
     * 描述：状态信息
     */
    public class NetWorkModel {
        public boolean connected;
        public String networkType;

        public NetWorkModel(boolean connected, String networkType) {
            this.connected = connected;
            this.networkType = networkType;
        }
    }

    /**
     * 相对应的网络类型
     */
    private static final String WIFI = "wifi";
    private static final String NONE = "no";
    private static final String DEFAULT = "unknown";

    /**
     * 网络监听广播
     */
    private class NetworkBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Type and connectivity are read once per broadcast, and each listener gets its own
            // NetWorkModel built from those two values.
            String netWorkType = getNetWorkType();
            boolean netWorkConnected = isNetworkConnected();
            // The loop runs over a copy, so a listener may add or remove listeners from inside
            // netChanged.
            for (NetWorkStatusChangeListener listener : new ArrayList<>(listeners)) {
                if (listener != null) {
                    listener.netChanged(new NetWorkModel(netWorkConnected, netWorkType));
                }
            }
        }
    }
}
