/*
 * Reads the current connection through Android's ConnectivityManager and TelephonyManager to
 * classify it as Wi-Fi, 2G, 3G, 4G or unknown, and to find an HTTP proxy to use. Proxy lookup
 * first checks the active mobile APN for a carrier WAP gateway, then falls back to the default
 * ProxySelector. System services are fetched lazily and kept per instance, while HttpHost-to-Proxy
 * conversions are cached in a static map shared by all instances.
 */
package com.ximalaya.ting.android.data.http.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkInfoHelper {

	/**
	 * Values returned by getNetworkType; networkTypeToInfo maps them to short labels.
	 */
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_2G = 2;
	public static final int TYPE_3G = 3;
	public static final int TYPE_4G = 4;
	public static final int TYPE_UNKNOWN = 5;

	/**
	 * cmwap接入点对应的代理
	 */
	private static final HttpHost PROXY_CMCC_CUCC;

	/**
	 * ctwap接入点对应的代理
	 */
	private static final HttpHost PROXY_CTCC;

	static {
		PROXY_CMCC_CUCC = new HttpHost("10.0.0.172");
		PROXY_CTCC = new HttpHost("10.0.0.200");
	}

	/**
	 * Fixed sample destination handed to ProxySelector.select in getProxy; only the proxy chosen
	 * for it is used.
	 */
	private static final URI BAINUO = URI.create("http://app.nuomi.com");

	// 将HttpHost转换为Proxy的时候使用
	private static final Map<HttpHost, Proxy> HOST_TO_PROXY_CACHE = new HashMap<HttpHost, Proxy>();

	private Context context;
	private ConnectivityManager connectivityManager;
	private TelephonyManager telephonyManager;

	public NetworkInfoHelper(Context context) {
		this.context = context;
	}

	protected ConnectivityManager connectivityManager () {
		// A failed lookup logs a warning and leaves the field null, so the next call tries again
		// and callers must handle null.
		if (connectivityManager == null) {
			try {
				connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			} catch (Exception e) {
				Log.w("network", "cannot get connectivity manager, maybe the permission is missing in AndroidManifest.xml?", e);
			}
		}
		return connectivityManager;
	}

	private TelephonyManager getTelephonyManager () {
		if (telephonyManager == null) {
			try {
				telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			} catch (Exception e) {
				Log.w("network", "cannot get telephonyManager, maybe the permission is missing in AndroidManifest.xml?", e);
			}
		}
		return telephonyManager;
	}

	/**
	 * 获取wap网络的兼容代理
	 * @return 如果不是wap网络，则返回null
	 */
	public HttpHost getWapCompatProxyHttpHost () {

		// Returns null for a missing service, no active network, Wi-Fi, a mobile network without
		// extra info, non-WAP APNs, or any exception.
		ConnectivityManager connectivityManager = connectivityManager();
		if (connectivityManager == null) {
			return null;
		}

		try {
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info == null) {
				return null;
			}

			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				return null;
			}

			// Mobile network
			if (info.getType() == ConnectivityManager.TYPE_MOBILE) {

				final String extraInfo = info.getExtraInfo();
				if (extraInfo == null) {
					return null;
				}

				// Extra info holds the APN name. Checks run in order and the first substring found
				// decides, with the plain data APNs returning null.
				String extra = extraInfo.toLowerCase();
				// cmnet 中国移动GPRS
				if (extra.contains("cmnet")) {
					// do nothing
				} else if (extra.contains("cmwap")) { // cmwap 中国移动wap
					return PROXY_CMCC_CUCC;
				} else if (extra.contains("3gnet")) { // 3gnet 中国联通 GPRS
					// do nothing
				} else if (extra.contains("3gwap")) { // 3gwap 中国联通 wap
					return PROXY_CMCC_CUCC;
				} else if (extra.contains("uninet")) { // uninet 中国联通
					// do nothing
				} else if (extra.contains("uniwap")) { // uniwap 中国联通配置wap网络
					return PROXY_CMCC_CUCC;
				} else if (extra.contains("ctnet")) { // ctnet 中国电信
					// do nothing
				} else if (extra.contains("ctwap")) { // ctwap 中国电信wap
					return PROXY_CTCC;
				}
				// #777
				else if (extra.contains("#777")) {
					ContentResolver resolver = context.getContentResolver();
					// For this APN the proxy comes from the preferred-APN row of the telephony
					// provider, and only its first row is read.
					Cursor c = resolver.query(Uri.parse("content://telephony/carriers/preferapn"),
							new String[] { "proxy", "port" }, null, null, null);
					try {
						if ((c != null) && c.moveToFirst()) {
							final String proxyHost = c.getString(0);
							// A host of three characters or fewer is ignored. A port column of
							// "8080" gives 8080, while an empty or non-numeric value parses to 0
							// and, like any value of 0 or below, becomes 80.
							if (proxyHost.length() > 3) {
								int port;
								try {
									port = Integer.parseInt(c.getString(1));
								} catch (NumberFormatException e) {
									port = 0;
								}
								return new HttpHost(proxyHost, port <= 0 ? 80 : port);
							}
						}
					} finally {
						if (c != null) {
							try {
								c.close();
							} catch (Exception e) {}
						}
					}
				}
			}
		} catch (Exception e) {
			// do nothing
		}

		return null;
	}

	public Proxy getWapCompatProxy () {
		HttpHost httpHost = getWapCompatProxyHttpHost();
		if (httpHost == null) {
			return null;
		}
		// Keyed by the HttpHost returned above, so a repeat lookup reuses the same Proxy instead
		// of building a new InetSocketAddress.
		Proxy proxy = HOST_TO_PROXY_CACHE.get(httpHost);
		if (proxy == null) {
			int port = httpHost.getPort();
			// Ports outside 0 to 65535 are replaced by 80, so a port of -1 yields an HTTP proxy on
			// port 80.
			if (port < 0 || port > 65535) {
				port = 80;
			}
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpHost.getHostName(), port));
			HOST_TO_PROXY_CACHE.put(httpHost, proxy);
		}
		return proxy;
	}

	public String getNetworkInfo() {
		return networkTypeToInfo(getNetworkType());
	}

	public int getNetworkType () {
		ConnectivityManager connectivityManager = connectivityManager();
		TelephonyManager telephonyManager = getTelephonyManager();

		// Either missing service makes the type unknown, even when Wi-Fi is active.
		if (connectivityManager == null || telephonyManager == null) {
			return TYPE_UNKNOWN;
		}

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return TYPE_UNKNOWN;
		}

		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return TYPE_WIFI;
		}

		// mobile
		switch (telephonyManager.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return TYPE_3G;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return TYPE_4G;
		default:
			return TYPE_2G;
		}
	}

	public HttpHost getProxy () {
		HttpHost proxy = getWapCompatProxyHttpHost();

		// check http proxy
		if (proxy == null) {
			// Only the first proxy the selector returns is considered; a DIRECT entry has no
			// address, so proxy stays null.
			ProxySelector proxySelector = ProxySelector.getDefault();
			if (proxySelector != null) {
				List<Proxy> proxies = proxySelector.select(BAINUO);

				if (proxies != null && proxies.size() > 0) {
					Proxy systemProxy = proxies.get(0);
					SocketAddress addr = systemProxy.address();
					if (addr != null && addr instanceof InetSocketAddress) {
						InetSocketAddress iaddr = (InetSocketAddress) addr;
						String host = iaddr.getHostName();
						int port = iaddr.getPort();
						// Needs a non-empty host and a port from 0 to 65535; otherwise null is
						// returned.
						if (!TextUtils.isEmpty(host) && port > -1 && port < 65536) {
							proxy = new HttpHost(iaddr.getHostName(), iaddr.getPort());
						}
					}
				}
			}
		}

		return proxy;
	}

	public static String networkTypeToInfo(int type) {
		// TYPE_UNKNOWN and any value outside the four listed constants map to "unknown".
		String info = "unknown";
		switch (type) {
			case TYPE_WIFI:
			info = "wifi";
			break;
			case TYPE_2G:
			info = "2g";
			break;
			case TYPE_3G:
			info = "3g";
			break;
			case TYPE_4G:
			info = "4g";
			break;
		}
		return info;
	}
}
