/*
 * Stand-in for the Sina DNS-cache SDK's lookup (not served by any registry), with the calls the
 * video fetcher makes. With no HTTP-DNS service here, a URL keeps its own host: the lookup answers
 * the URL itself, and a failed address is remembered and not offered again.
 */
package com.sina.util.dnscache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DNSCache {
    private static final DNSCache INSTANCE = new DNSCache();
    private final Set<String> badUrls = ConcurrentHashMap.newKeySet();

    public static DNSCache getInstance() {
        return INSTANCE;
    }

    /** Rows of {url to connect to, Host header or null}. */
    public String[][] getDomainServerIp(String url) {
        if (url == null || badUrls.contains(url)) {
            return new String[0][];
        }
        return new String[][]{{url, null}};
    }

    /** Reports that connecting to ipUrl (for host) failed. */
    public void setBadIp(String host, String ipUrl, String url) {
        if (host != null) {
            badUrls.add(ipUrl);
        }
    }
}
