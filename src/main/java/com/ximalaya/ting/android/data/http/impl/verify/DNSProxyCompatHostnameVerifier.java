/*
 * Checks a host name that may be an IP address. The address is first mapped back to host names
 * through DNSProxyManager.getHostsByIP, and those names, not the address, go to the verifier
 * wrapped by HostnameVerifierProxy. With no mapping, the name is checked as given.
 */
package com.ximalaya.ting.android.data.http.impl.verify;

import com.ximalaya.ting.android.data.http.impl.dns.DNSProxyManager;

import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class DNSProxyCompatHostnameVerifier extends HostnameVerifierProxy {

	public DNSProxyCompatHostnameVerifier(HostnameVerifier verifier) {
		super (verifier);
	}

	/**
	 * 将IP地址转为域名
	 * @param ip
	 * @return 该IP对应的域名集合
	 */
	private Set<String> transformHostname (String ip) {
		final DNSProxyManager proxyManager = DNSProxyManager.getInstance();
		if (proxyManager != null) {
			return proxyManager.getHostsByIP(ip);
		}
		return null;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		Set<String> hostnames = transformHostname(hostname);
		// If mapped names exist, the first one the wrapped verifier accepts wins. When none
		// passes, false is returned without ever checking the original name.
		if (hostnames != null && hostnames.size() > 0) {
			for (String mappedHostname: hostnames) {
				if (super.verify(mappedHostname, session)) {
					return true;
				}
			}
			return false;
		}
		return super.verify(hostname, session);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (this == obj) {
			return true;
		} else if (obj instanceof DNSProxyCompatHostnameVerifier) {
			return super.equals(obj);
		}
		return false;
	}
}
