/*
 * Mutable holder for the device, network, location, app and user facts that go in the global part
 * of an upload. It has setters only and no getters, so callers fill it field by field and its
 * values are read by whatever serializes the object. Fields never set keep Java defaults: null for
 * the strings and the map, and 0 for the numbers.
 */
package com.ximalaya.ting.android.xmtrace.model;

import java.util.Map;

/** The global part of an upload: device, app and user facts, serialized as the first line. */
public class Global {
    private String deviceName;
    private String deviceType;
    private String manufacturer;
    private String os;
    private String macAddress;
    private String version;
    private String deviceId;
    private String channel;
    private String carrierOperator;
    private String networkMode;
    private String imei;
    private String ip;
    /**
     * Screen size as two ints; if never set, both stay 0.
     */
    private int width;
    private int height;
    /**
     * Coordinates as doubles; with no location set they remain 0.0, which looks the same as a real
     * position at 0,0.
     */
    private double latitude;
    private double longitude;
    private long clientSendTime;
    /**
     * User id as a long; it stays 0 when never set.
     */
    private long uid;
    private String appId;
    private Map<String, String> ext;
    private String clientAb;
    private String serverAb;

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setCarrierOperator(String carrierOperator) {
        this.carrierOperator = carrierOperator;
    }

    public void setNetworkMode(String networkMode) {
        this.networkMode = networkMode;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setClientSendTime(long clientSendTime) {
        this.clientSendTime = clientSendTime;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Stores the caller's map itself rather than a copy, so changes made to that map after this
     * call are seen here too.
     */
    public void setExt(Map<String, String> ext) {
        this.ext = ext;
    }

    public void setClientAb(String clientAb) {
        this.clientAb = clientAb;
    }

    public void setServerAb(String serverAb) {
        this.serverAb = serverAb;
    }
}
