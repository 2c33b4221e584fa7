/*
 * Abstract OkHttp RequestBody base that this package's request bodies extend.
 */
package com.ximalaya.ting.android.data.http.impl.body;

import okhttp3.RequestBody;

public abstract class CommonBody extends RequestBody {
}
