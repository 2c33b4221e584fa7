/*
 * Sends upload requests over an OkHttp client that it derives from the one it is given, adding its
 * own timeouts and a network interceptor. The interceptor records the remote IP and round-trip
 * time into a ResponseTag that asyncSend or syncSend attach to each request. Both send paths first
 * copy the given headers and run the configured IHeaderAdder. Replies are then turned into a
 * ResponseInfo by buildResponseInfo, and thrown exceptions are mapped to the negative codes of
 * ResponseInfo. asyncPost and syncPost build the body from a byte range and wrap it for progress
 * and cancellation when asked. Asynchronous results always reach the ICompletionHandler on the
 * main thread, except when the header step fails.
 */
package com.ximalaya.ting.android.upload.http;

import com.ximalaya.ting.android.upload.IUpCancellationSignal;
import com.ximalaya.ting.android.upload.ObjectUploadManager;
import com.ximalaya.ting.android.upload.common.XmUploaderConstants;
import com.ximalaya.ting.android.upload.storage.Configuration;
import com.ximalaya.ting.android.upload.utils.AsyncRun;
import com.ximalaya.ting.android.upload.utils.StringMap;
import com.ximalaya.ting.android.upload.utils.StringUtils;
import com.ximalaya.ting.android.xmutil.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Connection;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class UploadClient {
    /**
     * MIME strings used as the default body type and for the upload log body.
     */
    public static final String JsonMime = "application/json";
    public static final String FormMime = "application/x-www-form-urlencoded";
    public static final String DefaultMime = "application/octet-stream";

    public static final String ContentTypeHeader = "Content-Type";

    /**
     * 连接超时时间（单位：秒），默认10秒
     */
    private int mConnectTimeout = 10;
    /**
     * 读写超时时间（单位：秒），默认60秒
     */
    private int mResponseTimeout = 60;

    // OkHttp 客户端
    private OkHttpClient mOkHttpClient;

    /**
     * Field initialisers run before this body, so the 10 s connect and 60 s read/write timeouts
     * are set when the builder reads them. newBuilder shares the given client's pool and
     * dispatcher while leaving that client unchanged.
     */
    public UploadClient(OkHttpClient httpClient) {
        OkHttpClient.Builder builder = httpClient.newBuilder();
        // Registered as a network interceptor, so it runs once a connection exists and
        // chain.connection() can return the socket used.
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                long t1 = System.currentTimeMillis();
                // Times only the network exchange, in milliseconds; this value becomes
                // ResponseInfo.duration.
                Response response = chain.proceed(chain.request());
                long t2 = System.currentTimeMillis();
                // Relies on every request carrying a ResponseTag, which asyncSend and syncSend
                // attach before building; the tag is written here on OkHttp's thread and read once
                // the call finishes.
                ResponseTag tag = (ResponseTag) request.tag();
                String ip = "";
                try {
                    // Any failure while reading the socket address is swallowed, leaving ip as "",
                    // so a missing address never fails the request.
                    Connection conn = chain.connection();
                    if (conn != null) {
                        ip = conn.socket().getRemoteSocketAddress().toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                tag.ip = ip;
                tag.duration = t2 - t1;
                return response;
            }
        };
        if (!builder.networkInterceptors().contains(interceptor)) {
            builder.addNetworkInterceptor(interceptor);
        }
        // Read and write share the same limit; these timeouts override the ones inherited from the
        // given client.
        builder.connectTimeout(mConnectTimeout, TimeUnit.SECONDS);
        builder.readTimeout(mResponseTimeout, TimeUnit.SECONDS);
        builder.writeTimeout(mResponseTimeout, TimeUnit.SECONDS);
        mOkHttpClient = builder.build();
    }

    /**
     * 获取响应的内容类型
     *
     * @param response
     * @return
     */
    private static String ctype(Response response) {
        // Gives "type/subtype" without parameters, for example "application/json" from
        // "application/json; charset=utf-8", or "" when the body declares no type.
        MediaType mediaType = response.body().contentType();
        if (mediaType == null) {
            return "";
        } else {
            return mediaType.type() + "/" + mediaType.subtype();
        }
    }

    /**
     * 构建JSON对象
     *
     * @param data
     * @return
     * @throws Exception
     */
    private static JSONObject buildJsonResp(byte[] data) throws Exception {
        // Empty text gives an empty JSONObject rather than a parse error; invalid JSON still
        // throws to the caller.
        String str = new String(data, XmUploaderConstants.UTF_8);
        if (StringUtils.isNullOrEmpty(str)) {
            return new JSONObject();
        } else {
            return new JSONObject(str);
        }
    }

    /**
     * 构建响应信息
     *
     * @param response
     * @param ip
     * @param duration
     * @param upToken
     * @param totalSize
     * @return
     */
    private static ResponseInfo buildResponseInfo(Response response, String ip, long duration, String upToken, long totalSize) {
        // The HTTP status is kept as is; JSON business failures are shown through ret and error,
        // not the status.
        int code = response.code();
        JSONObject json = new JSONObject();
        String error = null;
        int ret = 0;
        try {
            // string() reads the whole body and closes it, so the response needs no separate close
            // on this path.
            String content = response.body().string();
            try {
                json = new JSONObject(content);

                // A missing "ret" yields -1, which makes isOK false even for status 200.
                ret = json.optInt("ret", -1);
                if (json.has("ret") && ret != 0) {
                    error = json.optString("msg");
                }
                // For the risk-control code the message comes from "data" and replaces the "msg"
                // taken just above. Example: {"ret":50001,"msg":"m","data":"d"} gives error "d".
                if (json.has("ret") && ret == ResponseInfo.RISK_CONTROL_ERROR) {
                    error = json.optString("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // 读取响应内容失败
            if (error == null) {
                // Reached only when reading the body itself fails; a body that is not JSON goes to
                // the inner catch, leaving json empty and ret 0.
                error = "数据解析错误";
            }
        }

        // The path is the encoded URL path, without host or query.
        HttpUrl httpUrl = response.request().url();
        return new ResponseInfo.Builder()
                .setResponse(json)
                .setStatusCode(code)
                .setRet(ret)
                .setPath(httpUrl.encodedPath())
                .setIp(ip)
                .setDuration(duration)
                .setSent(getContentLength(response))
                .setError(error)
                .setUpToken(upToken)
                .setTotalSize(totalSize)
                .build();
    }

    /**
     * 获取请求的内容的长度
     *
     * @param response
     * @return
     */
    private static long getContentLength(Response response) {
        // Reports the request body size for ResponseInfo.sent: 0 when there is no body, -1 when
        // contentLength throws.
        try {
            RequestBody requestBody = response.request().body();
            if (requestBody == null) {
                return 0;
            } else {
                return requestBody.contentLength();
            }
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * 响应回调
     *
     * @param response
     * @param ip
     * @param duration
     * @param upToken
     * @param totalSize
     * @param complete
     */
    private static void onRet(Response response, String ip, long duration,
                              String upToken, long totalSize, final ICompletionHandler complete) {
        // With no handler the body is never read, so the response is closed here to release its
        // connection.
        if (complete == null) {
            response.close();
            return;
        }
        // Built on OkHttp's callback thread so the body is read off the main thread; only the
        // handler call is posted to the main thread.
        final ResponseInfo info = buildResponseInfo(response, ip, duration, upToken, totalSize);
        AsyncRun.runInMain(new Runnable() {
            @Override
            public void run() {
                complete.complete(info, info.response);
            }
        });
    }

    /**
     * 异步发送
     *
     * @param requestBuilder
     * @param headers
     * @param upToken
     * @param totalSize
     * @param complete
     */
    public void asyncSend(Request.Builder requestBuilder, StringMap headers, final String upToken,
                          final long totalSize,
                          final ICompletionHandler complete) {
        // header() replaces any earlier value for the same name, so each key ends with exactly one
        // value.
        if (headers != null) {
            headers.forEach(new StringMap.Consumer() {
                @Override
                public void accept(String key, Object value) {
                    requestBuilder.header(key, value.toString());
                }
            });
        }
        //添加额外的Header
        Configuration configuration = ObjectUploadManager.getConfiguration();
        // The adder runs after the per-request headers, so it can overwrite them.
        if (ObjectUploadManager.getConfiguration() != null && configuration.mHeaderAdder != null) {
            try {
                configuration.mHeaderAdder.addHeader(requestBuilder);
            } catch (Exception e) {
                e.printStackTrace();
                // Here the handler is called at once on the caller's thread with status -1. That
                // counts as a broken network, so needRetry is true when the error text is
                // non-null.
                if (complete != null) {
                    complete.complete(
                            new ResponseInfo.Builder()
                                    .setStatusCode(-1)
                                    .setError(e.getMessage())
                                    .setUpToken(upToken)
                                    .setTotalSize(totalSize)
                                    .build(), null);
                }
                return;
            }
        }
        // A fresh tag per request; duration stays -1 if the call fails before the interceptor
        // records it.
        final ResponseTag tag = new ResponseTag();
        Request request = requestBuilder.tag(tag).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Status -1 (NetworkError) remains for any exception not matched below, so it
                // still counts as a broken network.
                int code = -1;
                String message = e.getMessage();
                if (e instanceof IUpCancellationSignal.CancellationException) {
                    code = ResponseInfo.Cancelled;
                } else if (e instanceof UnknownHostException) {
                    code = ResponseInfo.UnknownHost;
                } else if (message != null && message.indexOf("Broken pipe") == 0) {
                    code = ResponseInfo.NetworkConnectionLost;
                } else if (e instanceof SocketTimeoutException) {
                    code = ResponseInfo.TimedOut;
                } else if (e instanceof ConnectException) {
                    code = ResponseInfo.CannotConnectToHost;
                }
                // The path is read from the call's own request, since no response exists on
                // failure.
                HttpUrl httpUrl = call.request().url();
                final ResponseInfo info = new ResponseInfo.Builder()
                        .setStatusCode(code)
                        .setError(e.getMessage())
                        .setPath(httpUrl.encodedPath())
                        .setDuration(tag.duration)
                        .setUpToken(upToken)
                        .setTotalSize(totalSize)
                        .build();
                // The handler receives a null JSON body on failure.
                if (complete != null) {
                    AsyncRun.runInMain(new Runnable() {
                        @Override
                        public void run() {
                            complete.complete(info, null);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Takes the tag back from the request the interceptor filled, carrying the
                // measured IP and duration.
                ResponseTag tag = (ResponseTag) response.request().tag();
                onRet(response, tag.ip, tag.duration, upToken, totalSize, complete);
            }
        });
    }

    /**
     * 执行异步Post
     *
     * @param url
     * @param data
     * @param offset
     * @param size
     * @param headers
     * @param upToken
     * @param totalSize
     * @param progress
     * @param complete
     * @param cancellationSignal
     */
    public void asyncPost(String url, final byte[] data, final int offset, final int size, StringMap headers,
                          final String upToken, final long totalSize,
                          IProgressHandler progress, final ICompletionHandler complete,
                          IUpCancellationSignal cancellationSignal) {
        RequestBody body;
        // Null or empty data sends a zero-length body with no media type; offset and size are then
        // ignored.
        if (data == null || data.length == 0) {
            body = RequestBody.create(null, new byte[0]);
        } else {
            // A Content-Type entry in headers sets the body's media type, otherwise
            // application/octet-stream is used; headers are also applied to the request later in
            // asyncSend.
            MediaType mediaType = MediaType.parse(DefaultMime);
            if (headers != null) {
                Object contentTypeObj = headers.get(ContentTypeHeader);
                if (contentTypeObj != null) {
                    mediaType = MediaType.parse(contentTypeObj.toString());
                }
            }
            body = RequestBody.create(mediaType, data, offset, size);
        }
        // The body is wrapped only when there is progress to report or a signal to watch;
        // totalSize is passed on for progress reporting.
        if (progress != null || cancellationSignal != null) {
            if (body != null) {
                body = new CountingRequestBody(body, progress, totalSize, cancellationSignal);
            }
        }

        // The request is only prepared here; asyncSend adds headers, tags it and enqueues it.
        final Request.Builder requestBuilder = new Request.Builder().url(url).post(body);
        asyncSend(requestBuilder, headers, upToken, totalSize, complete);
    }

    public ResponseInfo syncPost(String url, final byte[] data, final int offset, final int size, StringMap headers,
                                 final String upToken, final long totalSize,
                                 IProgressHandler progress, IUpCancellationSignal cancellationSignal) {
        RequestBody body;
        if (data == null || data.length == 0) {
            body = RequestBody.create(null, new byte[0]);
        } else {
            MediaType mediaType = MediaType.parse(DefaultMime);
            if (headers != null) {
                Object contentTypeObj = headers.get(ContentTypeHeader);
                if (contentTypeObj != null) {
                    mediaType = MediaType.parse(contentTypeObj.toString());
                }
            }
            body = RequestBody.create(mediaType, data, offset, size);
        }
        if (progress != null || cancellationSignal != null) {
            if (body != null) {
                body = new CountingRequestBody(body, progress, totalSize, cancellationSignal);
            }
        }
        // Builds the same body as asyncPost, but the request goes through syncSend and the result
        // is returned to the caller.
        final Request.Builder requestBuilder = new Request.Builder().url(url).post(body);
        Logger.e("cf_test", "上传之前:_" + StringUtils.md5Hex(data));
        return syncSend(requestBuilder, headers, upToken, totalSize);
    }

    /**
     * 同步发送
     *
     * @param requestBuilder
     * @param headers
     * @param upToken
     * @param totalSize
     */
    public ResponseInfo syncSend(Request.Builder requestBuilder, StringMap headers, final String upToken, final long totalSize) {
        // Same header steps as asyncSend, but an adder failure is returned as a status -1 result
        // instead of going to a handler.
        if (headers != null) {
            headers.forEach(new StringMap.Consumer() {
                @Override
                public void accept(String key, Object value) {
                    requestBuilder.header(key, value.toString());
                }
            });
        }
        //添加额外的Header
        Configuration configuration = ObjectUploadManager.getConfiguration();
        if (ObjectUploadManager.getConfiguration() != null && configuration.mHeaderAdder != null) {
            try {
                configuration.mHeaderAdder.addHeader(requestBuilder);
            } catch (Exception e) {
                e.printStackTrace();
                return new ResponseInfo.Builder()
                        .setStatusCode(-1)
                        .setError(e.getMessage())
                        .setUpToken(upToken)
                        .setTotalSize(totalSize)
                        .build();
            }
        }
        // The tag must be attached before build so the interceptor can fill it during execute.
        final ResponseTag tag = new ResponseTag();
        Call call = null;
        Request request = null;
        try {
            request = requestBuilder.tag(tag).build();
            call = mOkHttpClient.newCall(request);
            // execute blocks the calling thread until the reply arrives, so this must not run on
            // Android's main thread.
            Response response = call.execute();
            return buildResponseInfo(response, tag.ip, tag.duration, upToken, totalSize);
        } catch (Exception e) {
            e.printStackTrace();
            // Same exception-to-code mapping as onFailure in asyncSend, returned directly instead
            // of posted.
            int code = -1;
            String message = e.getMessage();
            if (e instanceof IUpCancellationSignal.CancellationException) {
                code = ResponseInfo.Cancelled;
            } else if (e instanceof UnknownHostException) {
                code = ResponseInfo.UnknownHost;
            } else if (message != null && message.indexOf("Broken pipe") == 0) {
                code = ResponseInfo.NetworkConnectionLost;
            } else if (e instanceof SocketTimeoutException) {
                code = ResponseInfo.TimedOut;
            } else if (e instanceof ConnectException) {
                code = ResponseInfo.CannotConnectToHost;
            }
            HttpUrl httpUrl = request.url();
            return new ResponseInfo.Builder()
                    .setStatusCode(code)
                    .setPath(httpUrl.encodedPath())
                    .setError(e.getMessage())
                    .setDuration(tag.duration)
                    .setUpToken(upToken)
                    .setTotalSize(totalSize)
                    .build();
        }
    }

    /**
     * post日志
     *
     * @param logData
     * @param isFileLog
     */
    public void asyncPostUploadLog(String logData, boolean isFileLog) {
        // logData is encoded with the platform default charset; the URL depends on isFileLog and
        // follows the current environment.
        RequestBody body = RequestBody.create(MediaType.parse(FormMime), logData.getBytes());
        final Request.Builder requestBuilder = new Request.Builder()
                .url(isFileLog ? XmUploaderConstants.getUploadFileLogPostUrl() : XmUploaderConstants.getUploadBlockLogPostUrl())
                .post(body);

        StringMap stringMap = new StringMap();
        stringMap.put("Content-Type", "application/octet-stream");
        // No handler is given, so onRet closes the reply and the result is discarded; there is no
        // token and the total size is 0.
        asyncSend(requestBuilder, stringMap, null, 0, null);
    }

    /**
     * Implementations may add or change request headers; throwing stops the send, which then
     * reports status -1 with the exception message.
     */
    public interface IHeaderAdder {
        Request.Builder addHeader(Request.Builder builder) throws Exception;
    }

    /**
     * 响应标记
     */
    private static class ResponseTag {
        /**
         * Filled by the interceptor; stays "" with duration -1 when no network exchange happened.
         */
        public String ip = "";
        public long duration;

        ResponseTag() {
            duration = -1;
        }
    }
}
