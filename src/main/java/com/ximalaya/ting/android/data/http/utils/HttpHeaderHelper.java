/*
 * Converts OkHttp headers into an ordered list of name/value pairs, keeping repeated names and
 * returning an empty list for null or empty input, and finds a value in such a list by name.
 */
package com.ximalaya.ting.android.data.http.utils;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;

public class HttpHeaderHelper {

	public static List<Pair<String, String>> okHeaderAsNameValuePairs (Headers headers) {
		if (headers != null) {
			int size = headers.size();
			if (size > 0) {
				List<Pair<String, String>> headerList = new ArrayList<Pair<String, String>>(size);
				for (int i = 0; i < size; i++) {
					headerList.add(new Pair<String, String>(headers.name(i), headers.value(i)));
				}
				return headerList;
			}
		}

		return new ArrayList<Pair<String, String>>(0);
	}

	/**
	 * 查找指定的请求头的值
	 * @param headers 请求头
	 * @param name 请求头名称
	 * @return 请求头的值，null 表示不存在
	 */
	public static String findHeaderValue (List<Pair<String, String>> headers, String name) {
		// Matching ignores case and the first hit wins, so a repeated name returns only its first
		// value. Null entries are skipped, and a null or empty list or name gives null.
		if (headers != null && !headers.isEmpty() && !TextUtils.isEmpty(name)) {
			for (Pair<String, String> header: headers) {
				if (header != null && name.equalsIgnoreCase(header.first)) {
					return header.second;
				}
			}
		}
		return null;
	}
}
