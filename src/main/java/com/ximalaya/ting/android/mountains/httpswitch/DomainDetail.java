/*
 * Holds the switching settings for one domain: its candidate IDC groups, plus RTT, protocol, IPv6,
 * DNS provider and log fields. HttpSwitchInterceptor gets one per host from IDCGroupManager,
 * copies IDC_GROUP, and hands the copy on for ranking.
 */
package com.ximalaya.ting.android.mountains.httpswitch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DomainDetail {
    /***
     * 域名的 RTT 值
     */
    public String RTT;

    public String M;

    public String N;

    /***
     * 域名的 协议值
     */
    public String PROTOCOL;

    /**
     * idc 数组
     */
    public List<IdcGroup> IDC_GROUP = new CopyOnWriteArrayList<>();;

    public int IPV6;

    /**
     * Maps a provider key to an integer value; it starts empty.
     */
    public Map<String, Integer> DNS_PROVIDER_LIST = new HashMap<>();

    public String LOG_COMPRESS_COUNT;

    /**
     * Stores the caller's list itself in place of the default copy-on-write list. Later changes to
     * that list show through here, and its behaviour under concurrency is that of the list passed
     * in.
     */
    public DomainDetail(List<IdcGroup> idcGroups) {
        this.IDC_GROUP = idcGroups;
    }

    /**
     * Used for logging; LOG_COMPRESS_COUNT is left out.
     */
    @Override
    public String toString() {
        return "DomainDetail{"
                +
                "RTT='" + RTT + '\''
                +
                ", M='" + M + '\''
                +
                ", N='" + N + '\''
                +
                ", PROTOCOL='" + PROTOCOL + '\''
                +
                ", IDC_GROUP=" + IDC_GROUP
                +
                ", IPV6=" + IPV6
                +
                ", DNS_PROVIDER_LIST=" + DNS_PROVIDER_LIST
                +
                '}';
    }
}
