/*
 * Forwards host-name checks to a wrapped HostnameVerifier, so subclasses can change which name
 * gets checked; a proxy built with null accepts every name.
 */
package com.ximalaya.ting.android.data.http.impl.verify;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.internal.Util;

/**
 * HostnameVerifier 代理
 */
public class HostnameVerifierProxy implements HostnameVerifier {

	private final HostnameVerifier verifier;

	public HostnameVerifierProxy(HostnameVerifier verifier) {
		this.verifier = verifier;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		if (verifier != null) {
			return verifier.verify(hostname, session);
		}
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (this == obj) {
			return true;
		} else if (obj instanceof HostnameVerifierProxy) {
			HostnameVerifierProxy v = (HostnameVerifierProxy) obj;
			// Two proxies are equal when their wrapped verifiers are both null or are equal by
			// equals.
			return Util.equal(verifier, v.verifier);
		}
		return false;
	}
}
