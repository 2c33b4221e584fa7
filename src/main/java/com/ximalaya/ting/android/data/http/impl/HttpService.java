/*
 * Sends HTTP requests through one shared OkHttp client and combines them with a local response
 * cache, according to each request's CacheType. exec and execInThread go through buildReq. It
 * registers a Session in runningSession and starts either a cache lookup (status 1, answered by
 * cacheHandler) or a network call (status 2, run by execInternal and answered by httpHandler). The
 * two handlers pass the session between them: expired or unreadable cache entries fall through to
 * the network, and failed network calls can fall back to cached bytes. Successful bodies are
 * written to the cache on the daemon looper through dHandler. execSync repeats the cache decision
 * with a blocking call and keeps no session.
 */
package com.ximalaya.ting.android.data.http.impl;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ximalaya.ting.android.cache.ICacheResponse;
import com.ximalaya.ting.android.data.IHandler;
import com.ximalaya.ting.android.data.IRequest;
import com.ximalaya.ting.android.data.http.BasicParamsCreator;
import com.ximalaya.ting.android.data.http.CacheType;
import com.ximalaya.ting.android.data.http.IHttpRequest;
import com.ximalaya.ting.android.data.http.IHttpResponse;
import com.ximalaya.ting.android.data.http.IHttpService;
import com.ximalaya.ting.android.data.http.impl.body.ProgressRequestBody;
import com.ximalaya.ting.android.data.http.impl.body.StreamBody;
import com.ximalaya.ting.android.data.http.impl.dns.DNSProxyManager;
import com.ximalaya.ting.android.data.http.impl.interceptors.SetCookieInterceptor;
import com.ximalaya.ting.android.data.http.impl.verify.DNSProxyCompatHostnameVerifier;
import com.ximalaya.ting.android.data.http.utils.HttpHeaderHelper;
import com.ximalaya.ting.android.data.http.utils.NetworkInfoHelper;
import com.ximalaya.ting.android.data.http.utils.SyncCookieManager;
import com.ximalaya.ting.android.utils.Daemon;
import com.ximalaya.ting.android.utils.gson.FloatAdapter;
import com.ximalaya.ting.android.utils.gson.IntAdapter;
import com.ximalaya.ting.android.utils.gson.LongAdapter;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okhttp3.internal.tls.OkHostnameVerifier;

public class HttpService implements IHttpService {
	/**
	 * Passed to appendBasicParams in buildReq, and handed to HttpCacheService when cache() first
	 * creates it. A later setBasicParamsCreator does not reach an already created cache service.
	 */
	private BasicParamsCreator basicParamsCreator;
	private String userAgent;
	/**
	 * May be null. In the async network path it sees every response status, plus 604 for transport
	 * failures and 606 for failed conversions, before the handler is told.
	 */
	private IError httpError;
	public static final String TAG = "HttpService";

	private static final HostnameVerifier OK_HOSTNAME_VERIFIER = new DNSProxyCompatHostnameVerifier(OkHostnameVerifier.INSTANCE);
	/**
	 * Static and shared by every instance. Only the first constructor builds it, so the timeouts
	 * and cookie interceptor come from that first call, and interceptors passed later are ignored.
	 */
	private static OkHttpClient sBaseClient = null;
	private final Context context;
	private HttpCacheService cacheService;
	private DNSProxyManager dnsProxyManager;

	private final NetworkInfoHelper networkInfo;

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Decodes the bytes with the platform default charset and parses them as JSON into clazz,
	 * using Integer, Long and Float adapters. If clazz is null or parsing throws, the raw string
	 * is returned instead. Callers detect a failed parse by finding a String where another type
	 * was expected, which becomes the 606 case in execInternal.
	 */
	protected Object getResult(byte[] result, Class<?> clazz) {
		String resultStr = new String(result);
		if (clazz != null) {
			try {
				GsonBuilder gsonBuilder = new GsonBuilder();
				gsonBuilder.registerTypeAdapter(Integer.class, new IntAdapter());
				gsonBuilder.registerTypeAdapter(Long.class, new LongAdapter());
				gsonBuilder.registerTypeAdapter(Float.class, new FloatAdapter());
				Gson gson = gsonBuilder.create();
				return gson.fromJson(resultStr, clazz);
			} catch (Throwable e) {
				Log.e(TAG, e.getMessage());
			}
			return resultStr;
		} else {
			return resultStr;
		}
	}

	/**
	 * Per-request state. It stays in runningSession from buildReq until a final callback removes
	 * it. status 1 means a cache lookup is pending, 2 a network call is in flight, and 3 a cache
	 * fallback after a network failure. doNotReturn marks a network call whose result must not
	 * reach the caller because cached data was already delivered.
	 */
	public static class Session {
		public IHttpRequest req;
		public IHttpResponse resp;
		public IHandler<IHttpRequest, IHttpResponse> handler;
		public boolean doNotReturn;
		public ICacheResponse cacheResponse;
		// 总耗时(从发出请求开始到接收到响应)
		public long time;
		// server时间
		public long serverTime = -1;
		// 真实的请求耗时
		public long respTime;
		public byte[] writeToCache;

		public long waitTime;

		public String networkError;
		public Exception exception;

		public int status;

		public Session(IHttpRequest req, IHandler<IHttpRequest, IHttpResponse> handler) {
			// Gives an HttpRequest a back reference to the session that tracks it.
			if (HttpRequest.class.isInstance(req)) {
				((HttpRequest) req).setSession(this);
			}
			this.req = req;
			this.handler = handler;
			// Stores the negative start timestamp, so adding elapsedRealtime later gives the
			// elapsed milliseconds; for example -1000 + 1250 = 250.
			waitTime = -SystemClock.elapsedRealtime();
		}
	}

	public HttpService(Context context, String ua,
			final BasicParamsCreator basicParamsCreator, final IError httpError,
			SetCookieInterceptor setCookieInterceptor) {
		// Keeps the application context, so the service does not hold on to a shorter-lived
		// context passed by the caller.
		this.context = context.getApplicationContext();
		this.networkInfo = new NetworkInfoHelper(context);
		this.basicParamsCreator = basicParamsCreator;
		this.userAgent = ua;
		this.httpError = httpError;
		if (sBaseClient == null) {
			sBaseClient = new OkHttpClient.Builder()
			.connectTimeout(30, TimeUnit.SECONDS)
			.readTimeout(30, TimeUnit.SECONDS)
			.hostnameVerifier(OK_HOSTNAME_VERIFIER)
			.addInterceptor(setCookieInterceptor)
			.build();
		}
	}

	/**
	 * Fetches the DNSProxyManager singleton on first use and reuses it after that.
	 */
	private DNSProxyManager dnsProxyManager() {
		if (dnsProxyManager == null) {
			dnsProxyManager = DNSProxyManager.getInstance();
		}
		return dnsProxyManager;
	}

	/**
	 * Counts network failures per host since the map was last cleared. httpHandler.onFailed reads
	 * and writes it while synchronized on the map itself.
	 */
	private Map<String, Integer> dnsFailMap = new HashMap<String, Integer>();
	private boolean cacheInitFail = false;

	/**
	 * Synchronized lazy creation, because it is reached from the daemon handler, from OkHttp
	 * callback threads and from the calling thread.
	 */
	private synchronized HttpCacheService cache() {
		if (cacheService == null) {
			cacheService = new HttpCacheService(context, basicParamsCreator);
		}
		return cacheService;
	}

	/**
	 * Posts the trim to the Daemon looper, the same looper that dHandler uses for cache writes, so
	 * trims and writes run one after another.
	 */
	public void asyncTrimToCount(final int expected) {
		new Handler(Daemon.looper()).post(new Runnable() {
			@Override
			public void run() {
				HttpCacheService service = cache();
				if (service instanceof HttpCacheService) {
					service.trimToCount(expected);
				}
			}
		});
	}

	/**
	 * Runs on the Daemon looper. Each message carries a Session whose writeToCache holds a
	 * successful body. Both the response object and the raw bytes are stored under the same
	 * timestamp. Nothing is written when the request's cache type is DISABLED.
	 */
	private final Handler dHandler = new Handler(Daemon.looper()) {
		@Override
		public void handleMessage(Message msg) {
			Session session = (Session) msg.obj;
			if (session.writeToCache != null && session.req.cache() != CacheType.DISABLED) {
				long time = System.currentTimeMillis();
				if (session.resp != null) {
					cache().put(session.req, session.resp, time);
				}
				cache().put(session.req, session.writeToCache, time);
			}

		}
	};

	public Context getContext() {
		return context;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setBasicParamsCreator(BasicParamsCreator basicParamsCreator) {
		this.basicParamsCreator = basicParamsCreator;
	}

	/**
	 * Holds every request that is in progress. putIfAbsent in buildReq rejects a second exec while
	 * one is still running. remove(key, session) only removes the entry if it still maps to that
	 * same session.
	 */
	private final ConcurrentHashMap<IRequest, Session> runningSession = new ConcurrentHashMap<IRequest, HttpService.Session>();

	/**
	 * Builds the OkHttp request for execSync. It assembles headers and body the same way
	 * execInternal does, but adds no progress wrapper and no check for a missing body.
	 */
	private Request buildSyncRequest(IHttpRequest request) {
		Request.Builder builder = new Request.Builder();
		boolean hasUserAgentHeader = false;
		boolean hasCookieHeader = false;
		List<Pair<String, String>> headers = request.headers();
		if (headers != null && headers.size() > 0) {
			for (Pair<String, String> header : headers) {
				// If the caller supplies an explicit Cookie header, the cookie from
				// SyncCookieManager is not added.
				if (!TextUtils.isEmpty(header.first) && header.first.equals("Cookie")) {
					hasCookieHeader = true;
				}
				String headerValue = header.second;
				if (!TextUtils.isEmpty(header.first) && header.first.equals("User-Agent")) {
					String ua = getUserAgent();
					if (!TextUtils.isEmpty(ua)) {
						ua = ua.trim();
					}
					// 在已有的UA上追加
					if (!TextUtils.isEmpty(ua) && (TextUtils.isEmpty(header.second) || !header.second.contains(ua))) {
						headerValue = header.second + " " + ua;
					} else {
						headerValue = header.second;
					}
					hasUserAgentHeader = true;
				}
				// Headers with an empty value are dropped rather than sent empty.
				if (!TextUtils.isEmpty(headerValue)) {
					builder.addHeader(header.first, headerValue);
				}
			}
		}
		if (!hasUserAgentHeader) {
			String ua = getUserAgent();
			if (!TextUtils.isEmpty(ua)) {
				builder.addHeader("User-Agent", ua);
			}
		}
		if (!hasCookieHeader) {
			String cookie = SyncCookieManager.getInstance(context).getCookie(request.url());
			if (!TextUtils.isEmpty(cookie)) {
				builder.addHeader("Cookie", cookie);
			}
		}

		if ("GET".equals(request.method())) {
			builder.get().url(request.url());
		} else if ("POST".equals(request.method()) || "PUT".equals(request.method())) {
			RequestBody body = null;
			// The body is chosen in this order: explicit body, then the input stream wrapped as a
			// StreamBody, then the multipart body. The chosen body is stored back with setBody, so
			// a later build of the same request takes the first branch.
			if (request.body() != null) {
				body = request.body();
			} else {
				if (request.inputStream() != null) {
					StreamBody streamBody;
					try {
						streamBody = new StreamBody(request.inputStream(), request.mediaType());
						request.setBody(streamBody);
						body = streamBody;
					} catch (IOException e) {
						Log.e(TAG, "封装数据流请求体错误： " + e.getMessage());
					}
				} else if (request.multipartBody() != null) {
					body = request.multipartBody();
					request.setBody(body);
				}
			}
			builder.method(request.method(), body);
			builder.url(request.url());
		}
		return builder.build();
	}

	/**
	 * Assembles headers and body like buildSyncRequest, then enqueues the call on OkHttp. In the
	 * buildReq paths, handler is httpHandler. Every outcome reaches handler as onFinish, carrying
	 * any HTTP status, or as onFailed, carrying 604 or 606.
	 */
	private void execInternal(final IHttpRequest request, final IHandler<IHttpRequest, IHttpResponse> handler) {
		Request.Builder builder = new Request.Builder();
		boolean hasUserAgentHeader = false;
		boolean hasCookieHeader = false;
		List<Pair<String, String>> headers = request.headers();
		if (headers != null && headers.size() > 0) {
			for (Pair<String, String> header : headers) {
				if (!TextUtils.isEmpty(header.first) && header.first.equals("Cookie")) {
					hasCookieHeader = true;
				}
				String headerValue = header.second;
				if (!TextUtils.isEmpty(header.first) && header.first.equals("User-Agent")) {
					String ua = getUserAgent();
					if (!TextUtils.isEmpty(ua)) {
						ua = ua.trim();
					}
					// 在已有的UA上追加
					if (!TextUtils.isEmpty(ua) && (TextUtils.isEmpty(header.second) || !header.second.contains(ua))) {
						headerValue = header.second + " " + ua;
					} else {
						headerValue = header.second;
					}
					hasUserAgentHeader = true;
				}
				if (!TextUtils.isEmpty(headerValue)) {
					builder.addHeader(header.first, headerValue);
				}
			}
		}
		if (!hasUserAgentHeader) {
			String ua = getUserAgent();
			if (!TextUtils.isEmpty(ua)) {
				builder.addHeader("User-Agent", ua);
			}
		}
		if (!hasCookieHeader) {
			String cookie = SyncCookieManager.getInstance(context).getCookie(request.url());
			if (!TextUtils.isEmpty(cookie)) {
				builder.addHeader("Cookie", cookie);
			}
		}

		if ("GET".equals(request.method())) {
			builder.get().url(request.url());
		} else if ("POST".equals(request.method()) || "PUT".equals(request.method())) {
			RequestBody body = null;
			if (request.body() != null) {
				body = request.body();
			} else {
				if (request.inputStream() != null) {
					StreamBody streamBody;
					try {
						streamBody = new StreamBody(request.inputStream(), request.mediaType());
						request.setBody(streamBody);
						body = streamBody;
					} catch (IOException e) {
						Log.e(TAG, "封装数据流请求体错误： " + e.getMessage());
					}
				} else if (request.multipartBody() != null) {
					body = request.multipartBody();
					request.setBody(body);
				}
			}
			// A POST or PUT with no usable body fails at once with 604, and no network call is
			// made.
			if (body == null) {
				IHttpResponse.ErrorMsg errorMsg = new IHttpResponse.ErrorMsg(604L, "系统错误");
				handler.onFailed(request, new HttpResponse(604, null, null, null, errorMsg, false, 0));
				return;
			}
			try {
				// Bodies over 8 KB (8192 bytes) are wrapped so the upload reports progress. A
				// length of -1 (unknown) is not greater than 8192, so such bodies are sent
				// unwrapped. The finally block sets method and url even if contentLength throws.
				if (body.contentLength() > 8 * 1024) {
					body = new ProgressRequestBody(body, new ProgressRequestBody.ProgressListener() {
						@Override
						public void update(long progress, long contentLength) {
							if (handler != null)
								handler.onProgress(request, progress, contentLength);
						}
					});
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				builder.method(request.method(), body);
				builder.url(request.url());
			}
		}
		final Request okRequest = builder.build();
		// The session is looked up before enqueueing, because both callbacks write respTime into
		// it.
		final Session session = runningSession.get(request);
		final long startTime = SystemClock.elapsedRealtime();
		sBaseClient.newCall(okRequest).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				long endTime = SystemClock.elapsedRealtime();

				session.respTime = endTime - startTime;
				IHttpResponse.ErrorMsg errorMsg = new IHttpResponse.ErrorMsg(604L, "系统错误");
				HttpResponse response = new HttpResponse(604, null, null, null, errorMsg,
						false, session.respTime);
				if (httpError != null) {
					httpError.handleError(604, "本地系统异常", errorMsg);
				}
				handler.onFailed(request, response);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Reads the whole body into memory. A read failure is routed to onFailure so it is
				// reported as 604. The body is always closed in the finally block.
				ResponseBody body = null;
				try {
					long endTime = SystemClock.elapsedRealtime();
					session.respTime = endTime - startTime;
					int statusCode = response.code();
					body = response.body();
					byte[] content;
					try {
						content = body.bytes();
					} catch (IOException e) {
						onFailure(call, e);
						return;
					}
					Headers responseHeader = response.headers();
					boolean error = false;
					Object result = getResult(content, request.resultClazz());
					if (request.resultClazz() != null && result != null
							&& !request.resultClazz().isAssignableFrom(String.class)) {
						// When the result class is one that String cannot be assigned to, a String
						// result is reported as failure 606. onFinish is skipped, and httpError
						// still sees 606.
						if (result instanceof String) {
							// 字符串转换失败
							IHttpResponse.ErrorMsg errorMsg = new IHttpResponse.ErrorMsg(606L, "数据类型转换转换失败");
							HttpResponse ihttp = new HttpResponse(606, content, result, null,
									errorMsg, false, session.respTime);
							handler.onFailed(request, ihttp);
							statusCode = 606;
							error = true;
						}
					}

					// Called with the real status, including non-2xx codes, together with the
					// parsed result.
					if (httpError != null) {
						httpError.handleError(statusCode, "", result);
					}
					if (error) {
						return;
					}
					// Every status that was not converted to 606, 404 or 500 for example, reaches
					// onFinish here. httpHandler.onFinish then treats anything outside 2xx as a
					// failure.
					HttpResponse ihttp = new HttpResponse(statusCode, content, result,
							HttpHeaderHelper.okHeaderAsNameValuePairs(responseHeader), null, false, session.respTime);
					handler.onFinish(request, ihttp);
				} finally {
					Util.closeQuietly(body);
				}
			}
		});
	}

	@Override
	public void exec(IHttpRequest request, IHandler<IHttpRequest, IHttpResponse> handler) {
		buildReq(request, handler);
	}

	@Override
	public void execInThread(final IHttpRequest request, final IHandler<IHttpRequest, IHttpResponse> handler) {
		// Captures the caller's looper. Each callback that arrives on another thread is posted
		// back to that looper. If the caller has no looper (null), callbacks run directly on the
		// producing thread.
		final Looper currentLooper = Looper.myLooper();
		buildReq(request, new IHandler<IHttpRequest, IHttpResponse>() {
			@Override
			public void onStart(final IHttpRequest request) {
				if (currentLooper != Looper.myLooper() && currentLooper != null) {
					new Handler(currentLooper).post(new Runnable() {
						@Override
						public void run() {
							handler.onStart(request);
						}
					});
				} else {
					handler.onStart(request);
				}
			}

			@Override
			public void onProgress(final IHttpRequest request, final long progress, final long max) {
				if (currentLooper != Looper.myLooper() && currentLooper != null) {
					new Handler(currentLooper).post(new Runnable() {
						@Override
						public void run() {
							handler.onProgress(request, progress, max);
						}
					});
				} else {
					handler.onProgress(request, progress, max);
				}
			}

			@Override
			public void onFinish(final IHttpRequest request, final IHttpResponse response) {
				if (currentLooper != Looper.myLooper() && currentLooper != null) {
					new Handler(currentLooper).post(new Runnable() {
						@Override
						public void run() {
							handler.onFinish(request, response);
						}
					});
				} else {
					handler.onFinish(request, response);
				}
			}

			@Override
			public void onFailed(final IHttpRequest request, final IHttpResponse response) {
				if (currentLooper != Looper.myLooper() && currentLooper != null) {
					new Handler(currentLooper).post(new Runnable() {
						@Override
						public void run() {
							handler.onFailed(request, response);
						}
					});
				} else {
					handler.onFailed(request, response);
				}
			}
		});
	}

	/**
	 * Calls onStart first, then appends the basic params before either path runs. PREDICT uses the
	 * cache only when fuzzyCheckCache allows it. NORMAL, RIVAL and PERSISTENT always try the cache
	 * first. Any other type, CRITICAL and DISABLED included, goes to the network first.
	 */
	private void buildReq(IHttpRequest request, IHandler<IHttpRequest, IHttpResponse> handler) {
		if (handler != null)
			handler.onStart(request);
		request.appendBasicParams(basicParamsCreator);
		boolean useCache = false;
		CacheType cacheType = request.cache();
		if (cacheType == CacheType.PREDICT) {
			useCache = cache().fuzzyCheckCache(request);
		} else if (cacheType == CacheType.NORMAL || cacheType == CacheType.RIVAL
				|| cacheType == CacheType.PERSISTENT) {
			useCache = true;
		}
		Session session;
		if (useCache) {
			session = new Session(request, handler);
			// A second exec of a request that is already running is only logged, and its handler
			// never gets onFinish or onFailed.
			if (runningSession.putIfAbsent(request, session) == null) {
				session.status = 1;
				cache().exec(request, cacheHandler);
			} else {
				Log.e(TAG, "cannot exec duplicate request (same instance)");
			}
		} else {
			session = new Session(request, handler);
			if (runningSession.putIfAbsent(request, session) == null) {
				session.status = 2;
				execInternal(request, httpHandler);
			} else {
				Log.e(TAG, "cannot exec duplicate request (same instance)");
			}
		}
	}

	/**
	 * Blocking call, so keep it off the main thread. Unlike exec, it appends no basic params,
	 * registers no session, checks no cache age and writes nothing to the cache. A cache hit is
	 * returned with status 0 and the cached flag set. It returns null if the call or the body read
	 * fails.
	 */
	@Override public IHttpResponse execSync(IHttpRequest request) {
		boolean useCache = false;
		CacheType cacheType = request.cache();
		if (cacheType == CacheType.PREDICT) {
			useCache = cache().fuzzyCheckCache(request);
		} else if (cacheType == CacheType.NORMAL || cacheType == CacheType.RIVAL || cacheType == CacheType.PERSISTENT) {
			useCache = true;
		}
		if (useCache) {
			ICacheResponse response = cache().execSync(request);
			// A cache miss yields null bytes, so execution falls through to the network request
			// below.
			byte[] result = (byte[]) response.result();
			if (result != null) {
				Object bean = ((HttpCacheResponse) response).getBean();
				return new HttpResponse(0, result, bean, Collections.emptyList(), null, true, 0);
			}
		}
		final Request okRequest = buildSyncRequest(request);
		Response response = null;
		try {
			response = sBaseClient.newCall(okRequest).execute();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (response != null) {
			int statusCode = response.code();
			ResponseBody body = response.body();
			byte[] content = null;
			try {
				content = body.bytes();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			Headers responseHeader = response.headers();
			Object result = getResult(content, request.resultClazz());
			return new HttpResponse(statusCode, content, result,
					HttpHeaderHelper.okHeaderAsNameValuePairs(responseHeader), null, false, 0);
		}
		return null;
	}

	@Override
	public void abort(IHttpRequest request, IHandler<IHttpRequest, IHttpResponse> handler, boolean mayInterruptIfRunning) {
	}

	/**
	 * Receives results from execInternal. It only acts on a session in status 2, so late or
	 * duplicate callbacks for a finished or reassigned request are ignored.
	 */
	private final IHandler<IHttpRequest, IHttpResponse> httpHandler = new IHandler<IHttpRequest, IHttpResponse>() {

		@Override
		public void onStart(IHttpRequest request) {
			Session session = runningSession.get(request);
			if (session != null && session.status == 2 && !session.doNotReturn) {
				session.exception = null;
				session.networkError = null;
				session.time = -SystemClock.elapsedRealtime();
			}
		}

		@Override
		public void onProgress(IHttpRequest request, long progress, long max) {
			Session session = runningSession.get(request);
			if (session != null && session.status == 2 && !session.doNotReturn) {
				session.handler.onProgress(request, progress, max);
			}
		}

		@Override
		public void onFinish(IHttpRequest request, IHttpResponse ihttp) {
			// Every finished PREDICT request, successful or not, is recorded with the cache
			// service.
			if (request.cache() == CacheType.PREDICT) {
				cache().putReqRecord(request);
			}

			Session session = runningSession.get(request);
			if (session != null && session.status == 2) {
				session.resp = ihttp;
				// Completes the sign trick started in onStart: a negative start plus the current
				// elapsedRealtime gives the duration.
				if (session.time < 0) {
					session.time += SystemClock.elapsedRealtime();
				}
				HttpResponse response = null;
				HttpResponse failedResponse = null;
				byte[] cache = null;
				// Only 2xx counts as success; for example 304 / 100 = 3, so it fails. A 2xx that
				// carries an error keeps its raw bytes but fails. An exception while building the
				// response gives ERROR_MALFORMED, and any other status gives ERROR_STATUS.
				if (ihttp.statusCode() / 100 == 2) {
					try {
						Object result = ihttp.result();
						Object error = ihttp.error();

						cache = ihttp.rawData();
						if (error == null) {
							response = new HttpResponse(ihttp.statusCode(), cache, result, ihttp.headers(), null, false, session.respTime);
						} else {
							failedResponse = new HttpResponse(ihttp.statusCode(), cache, null, ihttp.headers(), error, false, session.respTime);
						}
					} catch (Exception e) {
						failedResponse = new HttpResponse(ihttp.statusCode(), null, null, ihttp.headers(), HttpResponse.ERROR_MALFORMED, false, session.respTime);
					}
				} else {
					failedResponse = new HttpResponse(ihttp.statusCode(), null, null, ihttp.headers(), HttpResponse.ERROR_STATUS, false, session.respTime);
				}
				if (response != null) {
					runningSession.remove(request, session);
					// A PERSISTENT background refresh stays silent. RIVAL callers receive a second
					// onFinish, after the cached one. The fresh body is then queued for the cache
					// write.
					if (!session.doNotReturn || request.cache() == CacheType.RIVAL) {
						session.handler.onFinish(request, response);
					}
					session.resp = response;
					session.writeToCache = cache;
					dHandler.sendMessage(dHandler.obtainMessage(1, session));
				} else {
					// When cached data has already been delivered, a failed background refresh is
					// dropped without a callback.
					if (session.doNotReturn) {
						runningSession.remove(request, session);
						return;
					}

					// For NORMAL, cacheResponse is set only after a cache lookup, typically one
					// rejected as expired. Those stale bytes are delivered as a success with
					// status 0 and the cached flag. If reading them throws, the code falls through
					// to the CRITICAL or failure path.
					if (request.cache() == CacheType.NORMAL && session.cacheResponse != null) {
						try {
							byte[] result = (byte[]) session.cacheResponse.result();
							Object resObj = getResult(result, request.resultClazz());
							response = new HttpResponse(0,
									result,
									resObj,
									Collections.emptyList(),
									null,
									true,
									session.respTime);
							runningSession.remove(request, session);
							session.handler.onFinish(request, response);
							return;
						} catch (Exception e) {
						}
					}
					// CRITICAL tries the network first and reads the cache only after it fails.
					// Status 3 tells cacheHandler to deliver cached data or report the original
					// network failure.
					if (request.cache() == CacheType.CRITICAL) {
						session.status = 3;
						cache().exec(request, cacheHandler);
					} else {
						runningSession.remove(request, session);
						session.handler.onFailed(request, failedResponse);
					}
				}
			}
		}

		@Override
		public void onFailed(IHttpRequest request, IHttpResponse ihttp) {
			Session session = runningSession.get(request);
			if (session != null && session.status == 2) {
				if (session.doNotReturn) {
					runningSession.remove(request, session);
					return;
				}

				session.resp = ihttp;
				// 同一域名连续失败多次后刷新DNS代理
				if (dnsFailMap != null) synchronized (dnsFailMap) {
					String host = Uri.parse(request.url()).getHost();
					Integer count = dnsFailMap.get(host);
					if (count == null)
						count = Integer.valueOf(0);

					if (count.intValue() < 3) {
						int num = count.intValue() + 1;
						dnsFailMap.put(host, Integer.valueOf(num));
					} else {
						dnsFailMap.clear();
						if (dnsProxyManager() != null && dnsProxyManager().isDNSProxyOpen()) {
							dnsProxyManager().refresh();
						}
					}
				}
				HttpResponse response = null;
				HttpResponse failedResponse = null;
				if (request.cache() == CacheType.NORMAL && session.cacheResponse != null) {
					try {
						byte[] result = (byte[]) session.cacheResponse.result();
						Object resObj = getResult(result, request.resultClazz());
						response = new HttpResponse(0,
								result,
								resObj,
								Collections.emptyList(),
								null,
								true,
								session.respTime);
					} catch (Exception e) {
					}
					if (response != null) {
						runningSession.remove(request, session);
						session.handler.onFinish(request, response);
						return;
					}
				}
				if (request.cache() == CacheType.CRITICAL) {
					session.status = 3;
					cache().exec(request, cacheHandler);
				} else {
					// Keeps the status, headers and error of the network failure but drops the
					// body.
					failedResponse = new HttpResponse(ihttp.statusCode(), null, null, ihttp.headers(), ihttp.error(), false, session.respTime);
					runningSession.remove(request, session);
					session.handler.onFailed(request, failedResponse);
				}
			}
		}
	};

	/**
	 * Receives results from cache().exec. It acts in status 1 (lookup before the network) and
	 * status 3 (fallback after a network failure).
	 */
	private final IHandler<IRequest, ICacheResponse> cacheHandler = new IHandler<IRequest, ICacheResponse>() {

		@Override
		public void onStart(IRequest request) {//nothing

		}

		@Override
		public void onProgress(IRequest request, long progress, long max) {
		}

		@Override
		public void onFinish(IRequest request, ICacheResponse response) {
			IHttpRequest req = (IHttpRequest) request;
			Session session = runningSession.get(req);
			if (session != null && (session.status == 1 || session.status == 3)) {
				session.cacheResponse = response;
				HttpResponse cacheResponse = null;
				try {
					// A NORMAL entry older than CACHE_NORMAL_EXPIRE_TIME, or with a timestamp in
					// the future (gap < 0), is not delivered; the network is used instead. The
					// entry stays in session.cacheResponse, so a network failure can still fall
					// back to it.
					if (session.status == 1 && req.cache() == CacheType.NORMAL) {
						long time = System.currentTimeMillis();
						long cacheTime = response.time();
						long gap = time - cacheTime;
						if (gap < 0 || gap > HttpCacheService.CACHE_NORMAL_EXPIRE_TIME) {
							session.status = 2;
							execInternal(req, httpHandler);
							return;
						}
					}
					// An expired PERSISTENT entry is still delivered below. A silent network
					// refresh runs alongside, and its result only updates the cache.
					if (session.status == 1 && req.cache() == CacheType.PERSISTENT) {
						long time = System.currentTimeMillis();
						long cacheTime = response.time();
						long gap = time - cacheTime;
						if (gap < 0 || gap > HttpCacheService.CACHE_PERSISTENT_EXPIRE_TIME) {
							session.status = 2;
							session.doNotReturn = true;
							execInternal(req, httpHandler);
						}
					}
					Object resObj = ((HttpCacheResponse) response).getBean();
					byte[] result = (byte[]) response.result();
					cacheResponse = new HttpResponse(0,
							result,
							resObj,
							Collections.emptyList(),
							null,
							true,
							session.respTime);
				} catch (Exception e) {
					// In status 1, a cache entry that cannot be read falls back to a network call.
					if (session.status == 1) {
						session.status = 2;
						execInternal(req, httpHandler);
					}
					return;
				}
				// RIVAL always delivers the cached data and also fetches from the network. The
				// network result is delivered as a second onFinish.
				if (session.status == 1 && req.cache() == CacheType.RIVAL) {
					session.status = 2;
					session.doNotReturn = true;
					execInternal(req, httpHandler);
				}

				// The session stays registered while a background network call is pending, so
				// httpHandler can still find it in status 2.
				if (!session.doNotReturn) {
					runningSession.remove(req, session);
				}
				session.handler.onFinish(req, cacheResponse);
			}
		}

		@Override
		public void onFailed(IRequest request, ICacheResponse response) {
			IHttpRequest req = (IHttpRequest) request;
			Session session = runningSession.get(req);
			if (session == null) {
				return;
			}
			session.cacheResponse = response;
			if (session.status == 1) {
				session.status = 2;
				execInternal(req, httpHandler);
			} else if (session.status == 3) {
				IHttpResponse cacheResponse = null;
				IHttpResponse ihttp = session.resp;

				cacheResponse = new HttpResponse(ihttp.statusCode(), null, null, ihttp.headers(), ihttp.error(), true, session.respTime);
				runningSession.remove(req, session);
				session.handler.onFailed(req, cacheResponse);
			}
		}

	};

	@Override
	public void close() {
		if (cacheService != null) {
			cacheService.close();
		}
	}

	@Override public NetworkInfoHelper networkInfo() {
		return networkInfo;
	}
}
