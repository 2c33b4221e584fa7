/*
 * Wraps a native action's outcome in final fields. The static factories cover the common cases:
 * success gives code 0 and an empty message, and fail gives -1 and "fail" unless a code and
 * message are passed. toString serialises the response for the page.
 */
package com.ximalaya.ting.android.hybridview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of a native action to the page: a code (0 = success), a message and optional data.
 * toString() is the JSON that the page receives through callH5.
 */
public class NativeResponse implements NoProguard {
    private final long errno;
    private final String msg;
    private final Object data;

    public NativeResponse(long errno, String msg, Object data) {
        this.errno = errno;
        this.msg = msg;
        this.data = data;
    }

    public static NativeResponse success() {
        return new NativeResponse(0, "", null);
    }

    public static NativeResponse success(Object data) {
        return new NativeResponse(0, "", data);
    }

    public static NativeResponse fail() {
        return new NativeResponse(-1, "fail", null);
    }

    public static NativeResponse fail(long errno, String msg) {
        return new NativeResponse(errno, msg, null);
    }

    public static NativeResponse fail(long errno, String msg, JSONObject data) {
        return new NativeResponse(errno, msg, data);
    }

    public long getErrno() {
        return errno;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("ret", errno);
            // A null message is written as an empty string, so the key is always present. Data is
            // added only when it is non-null, so a bare success gives {"ret":0,"msg":""}.
            json.put("msg", msg == null ? "" : msg);
            if (data != null) {
                json.put("data", data);
            }
        } catch (JSONException e) {
            // put throws for values JSONObject rejects, such as a non-finite number in data. The
            // exception is printed, and the keys already added are still returned.
            e.printStackTrace();
        }
        return json.toString();
    }
}
