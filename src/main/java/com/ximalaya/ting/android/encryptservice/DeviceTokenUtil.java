/*
 * Returns the device id from the EncryptUtil singleton's getXID, logs it and keeps the latest
 * value in the public static mDeviceToken; a null context returns "" and leaves that field
 * unchanged.
 */
package com.ximalaya.ting.android.encryptservice;

import android.content.Context;

import androidx.annotation.Nullable;

import com.ximalaya.ting.android.xmutil.Logger;

/**
 * 只用于获取设备xid
 */
public class DeviceTokenUtil {

    public static String mDeviceToken;

    public static String getDeviceToken(@Nullable Context context) {

        if (context == null)
            return "";


        mDeviceToken = EncryptUtil.getInstance(context).getXID(context);
        Logger.i("DeviceUtile", "###########&&&&&&uuid=====================" + mDeviceToken);

        return mDeviceToken;


    }

}
