/*
 * Describes one outgoing HTTP call: its URL, method, headers, body source, expected result type
 * and cache mode, built through the static get/post factories or the multipart and stream
 * constructors. The factories encode GET parameters into the URL, or POST parameters into a
 * FormBody and a parallel formParams list, and record the parameter keys in params.
 * appendBasicParams later merges creator-supplied basic parameters into the URL, formParams or a
 * FormInputStream form, keeping any original value whose key matches. A flag makes that merge
 * happen once, and setUrl and setBody clear the flag so the next call merges again.
 */
package com.ximalaya.ting.android.data.http.impl;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.ximalaya.ting.android.data.http.BasicParamsCreator;
import com.ximalaya.ting.android.data.http.CacheType;
import com.ximalaya.ting.android.data.http.IHttpRequest;
import com.ximalaya.ting.android.data.http.impl.stream.FormInputStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * HTTP请求
 */
public class HttpRequest implements IHttpRequest {

	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final String PUT = "PUT";
	public static final String DELETE = "DELETE";

	
	//配置属性
	private String url;  
	private Uri uri;
	private List<Pair<String, String>> headers;
	private MediaType mediaType;	//Content-Type
	private RequestBody body;
	
	/**
	 * Set only by the post factories; appendBasicParams replaces it with a list that also holds
	 * the basic params, while the built FormBody in body is left as constructed.
	 */
	private List<Pair<String, String>> formParams; //简单表单参数
	
	private String method;
	private Class<?> resultClazz; //结果数据的类型
	private CacheType defaultCacheType; //默认的缓存方式
	
	/**
	 * Keys only, without values, filled by pickupParams in the order the factory saw them.
	 */
	private List<String> params; //请求参数的键
	
	private MultipartBody multipartBody;
	private InputStream inputStream;
	
	private Request request;
	//状态数据
	private boolean hasAppendBasicParams;  //只会append一次，避免多次append
	
	//缓存用的URL
	private String cacheUrl; 
	
	private HttpService.Session session;
	
	/**
	 * Multipart requests are always POST with caching disabled, and body stays null so the
	 * multipart body is read through multipartBody().
	 */
	public HttpRequest(String url, MultipartBody multipartBody, Class<?> resultClazz, List<Pair<String, String>> headers) {
		this.url = url;
		this.method = POST;
		this.multipartBody = multipartBody;
		this.resultClazz = resultClazz;
		this.headers = headers;
		this.defaultCacheType = CacheType.DISABLED;
		this.body = null;
	}
	
	public HttpRequest(String url, String method, String contentType, InputStream inputStream, 
			Class<?> resultClazz, List<Pair<String, String>> headers) {
		this.url = url;
		this.method = method;
		this.inputStream = inputStream;
		this.resultClazz = resultClazz;
		this.headers = headers;
		// okhttp's MediaType.parse yields null for a malformed content type. A stream body is not
		// cached.
		this.mediaType = MediaType.parse(contentType);
		this.defaultCacheType = CacheType.DISABLED;
		this.body = null;
		// A non-null stream forces POST whatever method was passed; with a null stream the
		// caller's method is kept.
		if(this.inputStream != null)
			this.method = POST;
	}
	
	/**
	 * Shared by the factories; mediaType, multipartBody, inputStream, formParams and params stay
	 * null unless the factory sets them afterwards.
	 */
	private HttpRequest(String url, String method, RequestBody body, 
			CacheType defaultCacheType, Class<?> resultClass, List<Pair<String, String>> headers){
		this.url = url;
		this.method = method;
		this.body = body;
		this.defaultCacheType = defaultCacheType;
		this.resultClazz = resultClass;
		this.headers = headers;
	}
	
	
	/**
	 * 创建GET请求，参数会添加到URL参数列表中
	 * @param url GET类型，不包含URL参数
	 * @param defaultCacheType 默认缓存类型
	 * @param resultClass 
	 * @param params 值为键值对（如："id", "123"）...可变参数列表（String...）
	 * @return GET请求
	 */
	public static HttpRequest get(String url, CacheType defaultCacheType, Class<?> resultClass, String... params){
		// The varargs appendForms throws on an odd count and goes through a HashMap, so URL
		// parameter order is not the argument order; the Host header is taken from the URL without
		// parameters.
		HttpRequest req = new HttpRequest(appendForms(url, params), GET, null, defaultCacheType, resultClass, createHeaders(url));
		req.pickupParams(params);
		return req;
	}
	/**
	 * 创建GET请求，默认不缓存
	 * @param url GET类型
	 * @return 创建GET请求
	 */
	public static HttpRequest get(String url, Class<?> resultClass) {
		// The URL is used as given, with no "?" added and no params list, so params() returns null
		// for this request.
		return new HttpRequest(url, GET, null, CacheType.DISABLED, resultClass, createHeaders(url));
	}
	/**
	 * 创建GET请求，从Map中获取URL参数
	 * @param url GET类型，不包含URL参数
	 * @param defaultCacheType 默认缓存类型
	 * @param resultClass 
	 * @param params 值为键值对的map，会添加到URL参数列表中。
	 * @return GET请求
	 */
	public static HttpRequest get(String url, CacheType defaultCacheType, Class<?> resultClass,
			Map<String, ?> params) {
		HttpRequest req = new HttpRequest(appendForms(url, params), GET, null, defaultCacheType, resultClass, createHeaders(url));
		req.pickupParams(params);
		return req;
	}
		
	/**
	 * 创建GET请求，参数直接在URL中
	 * @param url GET类型，包含URL参数
	 * @return 创建GET请求
	 */
	public static HttpRequest get(String url) {
		// No Host header and no result class, so setUrl finds no header to update.
		return new HttpRequest(url, GET, null, CacheType.DISABLED, null, null);
	}
	
	/**
	 * 创建POST请求，参数会添加到表单参数中
	 * @param url POST类型，不包含URL参数
	 * @param defaultCacheType 默认缓存类型
	 * @param resultClass 
	 * @param params 值为键值对（如："id", "123"）...可变参数列表（String...）
	 * @return POST请求
	 */
	public static HttpRequest post(String url, CacheType defaultCacheType, Class<?> resultClass,
			String... params) {
		//表单数据
		FormBody.Builder bodyBuilder = new FormBody.Builder();
		List<Pair<String, String>> forms = new ArrayList<>();
		//遍历添加
		String key;
		String value;
		// An odd count drops the trailing element: ("a","1","b") gives loops = 1 and only a=1 is
		// added.
		int loops = params.length / 2;
		for (int i = 0; i < loops; i++) {
			key = params[i * 2];
			value = params[i * 2 + 1];
			bodyBuilder.add(key, value);
			forms.add(new Pair<>(key, value));
		}
		HttpRequest req = new HttpRequest(url, POST, bodyBuilder.build(), defaultCacheType, resultClass, createHeaders(url));
		req.pickupParams(params);
		req.formParams = forms;
		return req;
	}

	/**
	 * 创建POST请求，从Map中获取表单参数
	 * @param url POST类型，不包含URL参数
	 * @param defaultCacheType 默认缓存类型
	 * @param resultClass 
	 * @param params 值为键值对
	 * @return POST请求
	 */
	public static HttpRequest post(String url, CacheType defaultCacheType, Class<?> resultClass,
			Map<String, ?> params) {
		//表单数据
		FormBody.Builder bodyBuilder = new FormBody.Builder();
		List<Pair<String, String>> forms = new ArrayList<>();
		//遍历添加
		String key;
		String value;
		Set<? extends Map.Entry<String, ?>> entrySet = params.entrySet();
		for (Map.Entry<String, ?> entry : entrySet) {
			key = entry.getKey();
			// String.valueOf turns a null value into "null", and unlike the GET path this form
			// keeps it.
			value = String.valueOf(entry.getValue());
			bodyBuilder.add(key, value);
			forms.add(new Pair<String, String>(key, value));
		}
		HttpRequest req = new HttpRequest(url, POST, bodyBuilder.build(), defaultCacheType, resultClass, createHeaders(url));
		req.formParams = forms;
		req.pickupParams(params);
		return req;
	}
	
	
	
	/**
	 * 收集请求参数的键
	 * @param params String param1, String value1, String param2, String value2
	 */
	private void pickupParams(String... params) {
		List<String> list = new ArrayList<String>();
		if(params != null){
			// Stopping at length-1 skips a key with no value after it: ("a","1","b") collects only
			// "a".
			for (int i = 0; i < (params.length-1); i+=2) {
				list.add(params[i]);
			}
		}
		this.params = list;
	}
	/**
	 * 收集请求参数的键
	 * @param params Map<String, Object>, 包含所有HTTP请求中的参数
	 */
	private void pickupParams(Map<String, ?> params) {
		List<String> list = new ArrayList<String>();
		// Keys follow the map's own iteration order.
		if(params != null && !params.isEmpty())
			list.addAll(params.keySet());
		
		this.params = list;
	}
	
	/**
	 * 根据URL构建header参数
	 * @param url
	 * @return 只含Host的header列表
	 */
	public static List<Pair<String, String>> createHeaders(String url) {
		//在http request创建的时候根据uri构建headers
		Uri uri = Uri.parse(url);
		List<Pair<String, String>> headers = new ArrayList<>();
		// Uri.getHost gives null for a URL without a host, so the header value can be null.
		headers.add(new Pair<String, String>("Host", uri.getHost()));
		return headers;
	}

	
	/**
     * 列表中的内容也会一并添加到URL参数上来
     * @param url
     * @param forms
     * @return
     */
    private static String appendForms(String url, List<Pair<String, String>> forms) {
        // With nothing to append the result still has a "?", so callers can append further pairs.
        if (forms == null || forms.size() == 0){
        	return url.contains("?") ? url : url + "?";
        }
        StringBuilder builder = new StringBuilder(url);
        Pair<String, String> pair;
        for (int i = 0; i < forms.size(); i++) {
        	pair = forms.get(i);
        	String key = pair.first;
        	String value = pair.second; //跳过null值
        	if( (value == null || "null".equals(value)) ) { continue; }
            // Keys and values are appended as given, without URL encoding; the caller must already
            // have placed the "?".
            builder.append("&").append(key).append("=").append(value);
        }
        return builder.toString();
    }

	/**
	 * map中的内容会添加到URL参数上来
	 * @param url
	 * @param forms
	 * @return
	 */
	private static String appendForms(String url, Map<String, ?> forms) {
		StringBuilder builder = new StringBuilder(url);
		if(!url.contains("?"))
			builder.append("?");
		
		if(forms == null || forms.isEmpty())
			return builder.toString();
		
		Set<String> keySet = forms.keySet();
		String key, value;
		for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
			key = iterator.next();
			// A null map value becomes the string "null" here, so the check below skips it as well
			// as a literal "null".
			value = String.valueOf(forms.get(key)); //跳过null值

			if( value == null || "null".equals(value) ) { continue; }
			builder.append("&").append(key).append("=").append(value);
		}
		
		String out = builder.toString();
		return (out.endsWith("?")) ? out.substring(0, out.length()-1) : out;
	}


    	/**
	 * 参数数组中的内容也会一并添加到URL参数上来
	 * @param url
	 * @param forms
	 * @return
	 */
	private static String appendForms(String url, String... forms) {
		if(forms == null || forms.length == 0){
			return url;
		}
		
		// Keys and values must come in pairs; an odd count is rejected before anything is built.
		if(forms.length % 2 != 0)
			throw new IllegalArgumentException("Do you miss a parameter in forms?");
		
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < forms.length - 1; i+=2) {
			// A repeated key keeps only its last value.
			map.put(forms[i], forms[i+1]);
		}
		
		return appendForms(url, map);
	}


	@Override
	public String url() { return url; }
	
	/**
	 * 保存url，更新HOST头，并重置基本参数注入标识。
	 */
	@Override
	public void setUrl(String url) { 
		//当前url为空时不处理
		if (TextUtils.isEmpty(this.url)) {
			// When the current URL is empty the new one is ignored, and headers and the
			// basic-param flag stay as they were.
			return;
		}
		
		this.url = url; 
		//在设置URl重新设置HOST
		Uri uri = Uri.parse(url);
		// The header list is changed in place, so it must be mutable; only the first Host header,
		// matched case-insensitively, is rewritten.
		List<Pair<String, String>> noBodyHeaders = headers();
		if (noBodyHeaders != null) {
			int size = noBodyHeaders.size();
			for (int i = 0; i < size; i++) {
				Pair<String, String> header = noBodyHeaders.get(i);
				if ("HOST".equalsIgnoreCase(header.first)) {
					noBodyHeaders.set(i, new Pair<String, String>(header.first, uri.getHost()));
					break;
				}
			}
		}
		// Clearing the flag lets appendBasicParams inject basic params into the new URL.
		hasAppendBasicParams = false;
	}
	
	
	
	@Override
	public String method() { return method; }

	@Override
	public void setRequest(Request request) {
		this.request = request;
	}
	/**
	 * 直接将构建好的request返回
	 */
	@Override
	public Request request() {
		return request;
	}
	@Override
	public void setMethod(String method) { this.method = method; }
	
	@Override
	public List<Pair<String, String>> headers() { return headers; }
	
	@Override
	public void setHeaders(List<Pair<String, String>> headers) { this.headers = headers; }
	
	@Override
	public RequestBody body() {
		return body;
	}
	
	@Override
	public MultipartBody multipartBody() {
		return multipartBody;
	}
	
	@Override
	public InputStream inputStream() {
		return inputStream;
	}
	
	@Override
	public List<Pair<String, String>> formParams() {
		return formParams;
	}
	
	@Override
	public MediaType mediaType() {
		return mediaType;
	}
	
	
	@Override
	public void setBody(RequestBody body) {
		this.body = body;
		// A new body has no basic params yet, so the next appendBasicParams call injects them
		// again.
		hasAppendBasicParams = false;
	}
	
	@Override
	public List<String> params() { return params; }
	
	@Override
	public Class<?> resultClazz() { return resultClazz; }
	
	@Override
	public void setResultClazz(Class<?> cls){ resultClazz = cls; }
	
	@Override
	public CacheType cache() { return defaultCacheType; }

	
	/**
	 * 缓存用的URL，未设置时为null
	 */
	@Override
	public String cacheUrl() {  
		return cacheUrl;
	}
	
	/**
	 * 注入基本参数到 URL 或表单参数中，只会注入一次。
	 * GET请求注入到URL，POST请求注入到表单参数或FormInputStream的表单中。
	 */
	@Override
	public void appendBasicParams(BasicParamsCreator paramsCreator) {
		if (hasAppendBasicParams) return;
		// The flag is set only when the merge finishes; if it throws, the flag stays false and a
		// later call retries. For methods other than GET and POST nothing is merged, but the flag
		// is still set.
		try {
			if (GET.equals(method())) {
				url = urlAppendBasicParams(url(), paramsCreator);
				// With no original or basic params the rebuilt URL ends in a bare "?", which is
				// removed.
				if(url.endsWith("?")) {
					url = url.substring(0, url.length()-1);
				}
			} else if(POST.equals(method())) {
				//FormBody
				if(body() instanceof FormBody) {
					// Only formParams gains the basic params here; body itself is not rebuilt.
					formParams = formAppendBasicParams(formParams(), paramsCreator);
				}
				//多表单字段
				if (inputStream != null && inputStream instanceof FormInputStream) {
					FormInputStream fd = (FormInputStream) inputStream;
					// The stream's form is merged and written back, so the stream sends the basic
					// params with its own fields.
					fd.setForm(formAppendBasicParams(fd.form(), paramsCreator));
				}
			} 
			 
			//更新基本参数注入标识
			hasAppendBasicParams = true;
		} catch (Exception e) {
			//失败时不注入基本参数
			Log.e("mapi", "append basic params failed", e);
		}
	}
	
	/**
	 * 为url加基础参数，当参数与原参数重复时优先使用原参数
	 */
	private String urlAppendBasicParams(String url,BasicParamsCreator paramsCreator) throws Exception {
		// getEncodedQuery() keeps the query encoded. A parameter without '=' or with an empty value
		// ("a" or "a=") is kept with an empty value.
		Uri uri = Uri.parse(url);
		
		String query = uri.getEncodedQuery();
		List<Pair<String,String>> originalForm = new ArrayList<>();
		if(!TextUtils.isEmpty(query)) {
			String[] params = query.split("&");
			for(String param:params) {
				String[] keyValue = param.split("=", 2);
				// Pieces with an empty key, such as "=x" or the gap in "a=1&&b=2", are dropped.
				if(!TextUtils.isEmpty(keyValue[0])) {
					//值中含有'='时取完整的参数值，无值时取空值
					originalForm.add(new Pair<String,String>(keyValue[0], keyValue.length == 2 ? keyValue[1] : ""));
				}
			}
		}
		
		StringBuilder urlBuilder = new StringBuilder();
		int queryStart = url.indexOf('?');
		//URL前部的schema,host,path直接取原字符串
		if(queryStart<0) {
			//只有URL
			urlBuilder.append(url);
			urlBuilder.append("?");
		}else {
			// Scheme, host and path are kept as the original text before "?", and the query is
			// rebuilt from the parsed pairs.
			urlBuilder.append(url.substring(0, queryStart));
			urlBuilder.append("?");
		}
		
		// Original pairs are appended first and basic params after them, each as "&key=value".
		return appendForms(urlBuilder.toString(), formAppendBasicParams(originalForm,paramsCreator));
	}
	/**
	 * 为请求加基础参数，当参数与原参数重复时优先使用原参数
	 */
	private List<Pair<String,String>> formAppendBasicParams(List<Pair<String,String>> originalForm,
			BasicParamsCreator paramsCreator) throws Exception {
		if(paramsCreator!=null) {
			// The creator receives this request, so it can read its URL, method and params while
			// building the list.
			List<Pair<String,String>> basicParams = paramsCreator.create(this);

			if(basicParams!=null) {
				//查找重复项
				List<Pair<String,String>> repeat = new ArrayList<>();
				for(Pair<String,String> newParam:basicParams) {
					for(Pair<String,String> oldParam:originalForm) {
						// Duplicates are found by exact, case-sensitive key match only: original
						// [uid=5] with basic [uid=9, ver=2] gives [uid=5, ver=2].
						if (oldParam.first.equals(newParam.first)) {
							repeat.add(newParam);
							break;
						}
					}
				}
				//去除重复项
				basicParams.removeAll(repeat);
				
				//原参数优先
				originalForm.addAll(basicParams);
			}
		}
		// Returns the same list it was given, with basic params added, so the caller's list is
		// changed too.
		return originalForm;
	}

	@Override
	public void setCacheUrl(String cacheUrl) {
		this.cacheUrl = cacheUrl;
	}

	void setSession(HttpService.Session session) {
		this.session = session;
	}
	

}
