package com.ximalaya.ting.android.hybridview;

/**
 * A response for old pages, which read the bare data instead of the {ret, msg, data} wrapper.
 */
public class OldNatvieResponse extends NativeResponse {

    public OldNatvieResponse(long errno, String msg, Object data) {
        super(errno, msg, data);
    }

    public String toOldString() {
        Object data = getData();
        if (data == null) {
            return "null";
        }
        return data instanceof String ? org.json.JSONObject.quote((String) data) : data.toString();
    }
}
