/*
 * Gives the HTTP layer one process-wide cookie store behind an abstract API, whose default
 * implementation forwards each call to Android's WebView CookieManager and CookieSyncManager.
 * getInstance creates the default lazily on first use, and setInterceptor can swap in another
 * implementation. Both lock on the class, so the swap and the lazy creation do not interleave.
 */
package com.ximalaya.ting.android.data.http.utils;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Cookie管理器接口
 */
public abstract class SyncCookieManager {

	private static SyncCookieManager sInstance;

	/**
	 * The context is used only when the default is created; once an instance exists, later
	 * contexts are ignored.
	 */
	public static synchronized SyncCookieManager getInstance(Context context) {
		if (sInstance != null) {
			return sInstance;
		}
		sInstance = new DefaultCookieManager(context);
		return sInstance;
	}

	/**
	 * Replaces the current instance for all later getInstance calls; passing null makes the next
	 * getInstance build a fresh default.
	 */
	public static synchronized void setInterceptor (SyncCookieManager interceptor) {
		sInstance = interceptor;
	}

	public abstract void sync();

	public abstract void startSync();

	public abstract void stopSync();

	public abstract void setAcceptCookie (boolean accept);

	public abstract boolean acceptCookie ();

	public abstract void setCookie (String url, String value);

	public abstract String getCookie (String url);

	public abstract void removeSessionCookie ();

	public abstract void removeAllCookie ();

	public abstract boolean hasCookies ();

	public abstract void removeExpiredCookie ();

	// ==================默认实现==================

	public static class DefaultCookieManager extends SyncCookieManager {

		private static final String TAG = "MajorCookieManager";

		private final CookieSyncManager cookieSyncManager;

		private final CookieManager cookieManager;

		/**
		 * Creates the CookieSyncManager for the context before taking the shared CookieManager.
		 * sync, startSync and stopSync go to the former, and every other method goes to the
		 * latter.
		 */
		public DefaultCookieManager (Context context) {
			this.cookieSyncManager = CookieSyncManager.createInstance(context);
			this.cookieManager = CookieManager.getInstance();
		}

		@Override
		public void sync() {
			cookieSyncManager.sync();
		}

		@Override
		public void startSync() {
			cookieSyncManager.startSync();
		}

		@Override
		public void stopSync() {
			cookieSyncManager.stopSync();
		}

		@Override
		public void setAcceptCookie(boolean accept) {
			cookieManager.setAcceptCookie(accept);
		}

		@Override
		public boolean acceptCookie() {
			return cookieManager.acceptCookie();
		}

		@Override
		public void setCookie(String url, String value) {
			cookieManager.setCookie(url, value);
		}

		@Override
		public String getCookie(String url) {
			return cookieManager.getCookie(url);
		}

		@Override
		public void removeSessionCookie() {
			cookieManager.removeSessionCookie();
		}

		@Override
		public void removeAllCookie() {
			cookieManager.removeAllCookie();
		}

		@Override
		public boolean hasCookies() {
			return cookieManager.hasCookies();
		}

		@Override
		public void removeExpiredCookie() {
			cookieManager.removeExpiredCookie();
		}

	}

}
