/*
 * Records one host rewrite: the rewritten URL, the host it replaced and the host now used, which
 * HttpSwitchInterceptor uses to count failures per new host.
 */
package com.ximalaya.ting.android.mountains.httpswitch;

public class DomainInfo {
    public String url = null;
    public String originHost = "";
    public String newHost = "";

    public DomainInfo(String url, String originHost, String newHost) {
        this.url = url;
        this.originHost = originHost;
        this.newHost = newHost;
    }

    @Override
    public String toString() {
        return "DomainInfo{" +
                "url='" + url + '\'' +
                ", originHost='" + originHost + '\'' +
                ", newHost='" + newHost + '\'' +
                '}';
    }
}
