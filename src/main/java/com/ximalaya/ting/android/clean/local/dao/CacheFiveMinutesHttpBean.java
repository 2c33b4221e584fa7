/*
 * Mutable row holder that CacheFiveMinutesHttpBeanDao reads and writes column by column: K is the
 * text primary key, T a non-null integer, V a blob and P nullable text. getV and setV pass the
 * array reference itself, so later edits to the array show through.
 */
package com.ximalaya.ting.android.clean.local.dao;

/**
 * Entity mapped to table "CACHE_FIVE_MINUTES_HTTP_BEAN".
 */
public class CacheFiveMinutesHttpBean {

    private String K;
    private long T;
    private byte[] V;
    private String P;

    /**
     * Leaves K, V and P null and T at 0 until setters fill them, as the DAO's in-place readEntity
     * does.
     */
    public CacheFiveMinutesHttpBean() {
    }

    public CacheFiveMinutesHttpBean(String key, long timestamp, byte[] data, String extra) {
        this.K = key;
        this.T = timestamp;
        this.V = data;
        this.P = extra;
    }

    public String getK() {
        return K;
    }

    public void setK(String key) {
        this.K = key;
    }

    public long getT() {
        return T;
    }

    public void setT(long timestamp) {
        this.T = timestamp;
    }

    public byte[] getV() {
        return V;
    }

    public void setV(byte[] data) {
        this.V = data;
    }

    public String getP() {
        return P;
    }

    public void setP(String extra) {
        this.P = extra;
    }

}
