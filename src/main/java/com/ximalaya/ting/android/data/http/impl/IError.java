package com.ximalaya.ting.android.data.http.impl;

/**
 * Implementations report through the return value whether they consumed the error code.
 */
public interface IError {
	
	/**
	 * 错误处理
	 * @param errorCode 错误码
	 * @param message 错误描述
	 * @param obj 附加数据
	 * @return 错误码被处理了则需返回true
	 */
	boolean handleError(int errorCode, String message, Object obj);
	
}
