/*
 * Callback given the ResponseInfo of a finished request and a JSON object.
 */
package com.ximalaya.ting.android.upload.http;

import org.json.JSONObject;

public interface ICompletionHandler {
    void complete(ResponseInfo info, JSONObject response);
}
