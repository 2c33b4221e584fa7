/*
 * Holds the outcome of one HTTP call: status code, raw body bytes, response headers, whether it
 * came from cache and a runloop value, with the parsed result and error kept by BasicResponse.
 * message() turns the stored error into a user-facing ErrorMsg, filling in text from the
 * customServerErrorMsg hook, a server-busy default or a network-unavailable default.
 */
package com.ximalaya.ting.android.data.http.impl;

import android.text.TextUtils;
import android.util.Pair;

import com.ximalaya.ting.android.cache.impl.BasicResponse;
import com.ximalaya.ting.android.data.http.IHttpResponse;

import java.util.List;

/**
 * HTTP响应
 */
public class HttpResponse extends BasicResponse implements IHttpResponse {

	public static final String MSG_ERROR_NET = "网络不可用，请检查网络连接是否正常";
	public static final String MSG_ERROR_SERVER = "服务器繁忙，稍后再试~";
	public static final Object ERROR_STATUS = "server status error";
	public static final Object ERROR_MALFORMED = "malformed content";
	
	private byte[] rawData;
	private List<Pair<String, String>> headers;
	private int statusCode;
	private boolean isCache;
	private long runloop;
	
	public HttpResponse(int statusCode, byte[] rawData, Object result, List<Pair<String, String>> headers,
			Object error, boolean isCache, long runloop) {
		// result and error are held by BasicResponse and read back through result() and error().
		super(result, error);
		this.rawData = rawData;
		this.isCache = isCache;
		this.runloop = runloop;
		this.headers = headers;
		this.statusCode = statusCode;
	}
	
	/**
	 * HTTP状态码，成功:200
	 */
	@Override
	public int statusCode() {
		return statusCode;
	}
	
	@Override
	public boolean isCache() { return isCache; }
	

	
	 /**
     * 错误信息，这里封装了通用的错误信息处理：
     * 优先使用自定义的错误信息，其次为服务器返回的错误信息，都没有时使用默认提示。
     *
     * @return 错误信息，见{@link ErrorMsg}；有结果且无错误时为null
     */
    @Override
    public ErrorMsg message() {
        Object error = error();
        if (error instanceof ErrorMsg) {
            //错误码处理
            ErrorMsg errorMsg = (ErrorMsg) error;
            // A subclass message for the error number replaces the server's text, even a non-empty
            // one.
            String customErrorMsg = customServerErrorMsg(errorMsg.getErrNo());
            if (customErrorMsg != null) {
                errorMsg.setErrMsg(customErrorMsg);
            } else if (TextUtils.isEmpty(errorMsg.getErrMsg())) {
                // The ErrorMsg is changed in place, so later calls see the filled-in text.
                errorMsg.setErrMsg(MSG_ERROR_SERVER);
            }
            return errorMsg;
        } else if (result() != null) {
            return null;
        } else {
            // With neither a result nor an ErrorMsg, the network-unavailable text is reported with
            // error number -1.
            return new ErrorMsg(-1L,MSG_ERROR_NET);
        }
    }
	
	/**
	 * 返回服务器数据原始Byte数组
	 * @return 非结构化的原始数据的byte数组
	 */
	@Override
	public byte[] rawData() { return rawData; }
	
	/**
	 * 响应头
	 */
	@Override
	public List<Pair<String, String>> headers() {
		return headers;
	}
	
	/**
	 * @return runloop值
	 */
	@Override
	public long runloop() {
		return runloop;
	}
	
	/**
	 * 根据错误码返回自定义的错误信息，子类可覆盖
	 * @return 错误信息为null，则使用默认的提示信息
	 */
	protected String customServerErrorMsg(long errNo) {
		// Returning null keeps the server's message, or the server-busy default when that message
		// is empty.
		return null;
	}

}
