/*
 * Static helpers that return device and install identifiers: a per-device UUID, the Wi-Fi MAC
 * address, the channel name, a device-type string and the IMEI. The MAC address, channel and IMEI
 * are kept in static fields after the first successful lookup, so later calls return the stored
 * value. The channel comes from a provider injected with setChannelProvider, or from
 * setChannelInApk. Failures are caught and turned into an empty string, null, a random value or a
 * fixed placeholder rather than passed on, except in getIMEIAndNotDefual, which throws.
 */
package com.ximalaya.ting.android.xmutil;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.ximalaya.ting.android.detect.PhoneGrade;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

public class BaseDeviceUtil {

    /**
     * Source for the channel, read only while mChannelInApk is null or empty.
     */
    private static IChannelProvider mChannelProvider;
    private static String mChannelInApk;
    /**
     * IMEI from the last lookup; reused until a refresh is asked for or it holds the placeholder.
     */
    private static String mImei;
    private static final String IMEI_UNDEFINED = "undefined";

    /**
     * 生成UUID
     *
     * @return 生成的UUID
     */
    public synchronized static String generateUUID(Context context) {
        // On an emulator a fresh random UUID is returned, so two calls give different values.
        if (EmulatorUtil.isEmulator()) {
            return UUID.randomUUID().toString();
        }

        UUID uuid = null;
        try {
            if (context != null) {
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // Falls back to the telephony device ID when the Android ID is empty or equals one
                // of these fixed values.
                if (TextUtils.isEmpty(androidId) || "9774d56d682e549c".equals(androidId) || "a5f5faddde9e9f02".equals(androidId) || "8e17f7422b35fbea".equals(androidId) || "780e2c5023c135b5".equals(androidId)) {
                    // getDeviceId needs READ_PHONE_STATE, so it is only called when the permission
                    // is granted.
                    int permission = context.checkPermission("android.permission.READ_PHONE_STATE", Process.myPid(),
                            Process.myUid());
                    if (permission == PackageManager.PERMISSION_GRANTED) {
                        String deviceId = ((TelephonyManager) context
                                .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                        if (!TextUtils.isEmpty(deviceId)) {
                            // nameUUIDFromBytes is deterministic, so the same ID string always
                            // maps to the same UUID.
                            uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("UTF-8"));
                        }
                    }
                } else {
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on a missing context, a denied permission, an empty ID or an exception; the
        // random UUID then differs on each call.
        if (uuid == null) {
            uuid = UUID.randomUUID();
        }

        return uuid.toString();
    }

    private static String mCachedMacAddress;

    /**
     * 获取本机mac地址
     */
    public static String getLocalMacAddress(Context context) {
        // Only a non-empty result is reused; a null or empty result leads to a new lookup on the
        // next call.
        if (!TextUtils.isEmpty(mCachedMacAddress)) return mCachedMacAddress;

        // From Android M the interfaces are read only while on Wi-Fi; otherwise the stored value,
        // possibly null, is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (NetworkType.isConnectToWifi(context)) {
                mCachedMacAddress = getLocalMacAddressOnM();
            }
        } else {
            mCachedMacAddress = getLocalMacAddressOnLessM(context);
        }
        return mCachedMacAddress;
    }

    private static String getLocalMacAddressOnLessM(Context context) {
        if (context == null) return "";
        WifiManager wifi = (WifiManager) context
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) return "";
        WifiInfo info = null;
        try {
            info = wifi.getConnectionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (info == null) return "";
        return info.getMacAddress();
    }

    /**
     * 遍历网卡，只取 wlan0 的mac地址
     */
    private static String getLocalMacAddressOnM() {
        Enumeration<NetworkInterface> networkInterfaces = null;
        String machineAddress = null;
        try {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        if (null == networkInterfaces) {
            return "";
        }

        // Walks every interface and keeps the address of the last one named wlan0; null is
        // returned if none has that name.
        for (; networkInterfaces.hasMoreElements(); ) {
            NetworkInterface networkInterface = networkInterfaces.nextElement();
            if (null == networkInterface) continue;
            byte[] macaddr = new byte[0];
            try {
                macaddr = networkInterface.getHardwareAddress();
            } catch (SocketException e) {
                e.printStackTrace();
            }
            if ((null != macaddr) && (macaddr.length != 0)) {
                StringBuilder sb = new StringBuilder();
                for (byte m : macaddr) {
                    // Each byte becomes two upper-case hex digits plus a colon, e.g. bytes 0x0A,
                    // 0x1B give "0A:1B:" and the trailing colon is removed below, leaving "0A:1B".
                    sb.append(String.format("%02X:", m));
                }
                if (0 < sb.length()) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                String result = sb.toString();
                String interfaceFlag = networkInterface.getName();
                //只取 wlan0 的值
                if ("wlan0".equals(interfaceFlag)) {
                    machineAddress = result;
                }
            }
        }

        return machineAddress;
    }

    public static String getChannelInApk(Context context) {
        // An empty value also triggers the provider; if it returns an empty string that is kept,
        // and the next call asks again.
        if (TextUtils.isEmpty(mChannelInApk)) {
            if (mChannelProvider != null) {
                mChannelInApk = mChannelProvider.getChannelInApk();
            }
        }
        // Only null is replaced with "default"; an empty string is returned as is.
        if (mChannelInApk == null) {
            mChannelInApk = "default";
        }
        return mChannelInApk;
    }

    /**
     * Stored directly; a non-empty value means the provider is never consulted.
     */
    public static void setChannelInApk(String channel) {
        mChannelInApk = channel;
    }

    public static void setChannelProvider(IChannelProvider channelProvider) {
        mChannelProvider = channelProvider;
    }

    public static String getDeviceType() {
        // Concatenation with an empty string turns the device-type value into its string form.
        return PhoneGrade.getInstance().getDeviceType() + "";
    }

    /**
     * 获取IMEI，获取失败时返回 undefined
     */
    @Nullable
    public static String getIMEI(Context context) {
        // An exception during lookup becomes "undefined"; a null from the telephony service is
        // returned as null.
        String imei = null;
        try {
            imei = getIMEIAndNotDefual(context, false);
        } catch (Exception e) {
            imei = IMEI_UNDEFINED;
        }
        return imei;
    }


    public static String getIMEIAndNotDefual(Context context, boolean refresh) throws Exception {
        // A stored "undefined" is never reused, so each call in that state tries the lookup again.
        if (mImei != null && !TextUtils.equals(IMEI_UNDEFINED, mImei) && !refresh) {
            return mImei;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // From Android O the value comes from getImei, before that from getDeviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mImei = tm.getImei();
            } else {
                mImei = tm.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a null context or a missing permission, is rethrown as a new
            // checked exception, which getIMEI maps to the placeholder.
            throw new Exception("未获取到imei");
        }
        return mImei;
    }
}
