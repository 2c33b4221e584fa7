/*
 * Describes one candidate host and the data-centre group it belongs to. The constructor sets only
 * domain and idcName.
 */
package com.ximalaya.ting.android.mountains.httpswitch;

public class IdcGroup {

    public IdcGroup(String domain, String idcName) {
        this.domain = domain;
        this.idcName = idcName;
    }

    public String domain;

    /**
     * Not set by the constructor, so it stays null until assigned.
     */
    public String backupDomain;

    /**
     * Defaults to 0 until assigned.
     */
    public int weight;

    public String idcName;

    @Override
    public String toString() {
        return "IdcGroup{" +
                "domain='" + domain + '\'' +
                ", backupDomain='" + backupDomain + '\'' +
                ", weight=" + weight +
                ", idcName='" + idcName + '\'' +
                '}';
    }
}
