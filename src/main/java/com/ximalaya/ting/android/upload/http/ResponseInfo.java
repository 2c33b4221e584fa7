/*
 * Holds the result of one upload HTTP call and classifies it. Local failures use negative codes,
 * server replies keep their HTTP status, and the JSON field "ret" is stored separately. isOK,
 * isNetworkBroken, isServerError and needRetry turn those values into decisions for the caller.
 * Instances are made through the Builder or the static factories for fixed failure cases. Most
 * fields are final and set only at construction, while a few public fields are left for callers to
 * fill in afterwards.
 */
package com.ximalaya.ting.android.upload.http;

import android.text.TextUtils;

import com.ximalaya.ting.android.upload.common.XmUploaderConstants;
import com.ximalaya.ting.android.upload.model.MkFileResponse;

import java.util.Locale;

import org.json.JSONObject;

/**
 * HTTP 请求返回结果。
 */
public final class ResponseInfo {

    /**
     * Negative codes mark failures detected locally, before or instead of a server reply; they
     * never collide with HTTP statuses.
     */
    public static final int Cancelled = -2;
    public static final int InvalidFile = -3;
    public static final int InvalidArgument = -4;
    public static final int InvalidToken = -5;

    public static final int ZeroSizeFile = -6;


    /**
     * Codes for transport failures; UploadClient picks one from the exception type, and
     * isNetworkBroken treats all of them, plus NetworkError, as a broken network.
     */
    public static final int TimedOut = -1001;
    public static final int UnknownHost = -1003;
    public static final int CannotConnectToHost = -1004;
    public static final int NetworkConnectionLost = -1005;

    /**
     * HTTP statuses that needRetry compares against; 401 is only declared here.
     */
    public static final int REQUEST_SUCCESS = 200;
    public static final int REQUEST_PARAMS_ERROR = 400;
    public static final int REQUEST_TOKEN_INVALIDE = 401;
    public static final int REQUEST_SERVER_OPERATE_ERROR = 599;

    public static final int RISK_CONTROL_ERROR = 50001; //风控返回的状态码
    /**
     * Business code from the server, kept as a plain constant; nothing in this class branches on
     * it.
     */
    public static final int SERVER_BUSINESS_CODE = 507;

    public static final int NetworkError = -1;

    /**
     * HTTP status, or one of the negative local codes above; defaults to -1 (NetworkError) when
     * the Builder never sets it.
     */
    public final int statusCode;

    /**
     * Parsed body of the server reply; UploadClient gives an empty JSONObject when the body is not
     * JSON and null on transport failure.
     */
    public final JSONObject response;
    /**
     * This and the following mutable fields are not touched by the constructor or Builder; they
     * stay at their defaults until assigned directly.
     */
    public String fileName;

    public String fileExt;

    public boolean isMakeFile;

    public int retryCount;

    /**
     * 这个数据都是服务器返回
     */
    public MkFileResponse mkFileResponse;
    public int blockSize;
    public long fileSize;

    public MkFileResponse getMkFileResponse() {
        return mkFileResponse;
    }

    public void setMkFileResponse(MkFileResponse mkFileResponse) {
        this.mkFileResponse = mkFileResponse;
    }

    /**
     * Local code meaning the content is already present; isOK accepts it regardless of error,
     * response and ret.
     */
    public static final int HAS_DOWNLOADED  = 2000;
    public static final int MD5_ERROR = 3000;

    public final String error;
    public final long timeStamp;
    public final long totalSize;

    /**
     * Value of the body's "ret" field; 0 means business success. UploadClient stores -1 when a
     * JSON body lacks the key, so a 200 without "ret" fails isOK.
     */
    public final int ret;
    // 请求的路径
    public final String path;
    // 上传的服务器 ip
    public final String serverIp;
    /**
     * Never null: the constructor turns a null id into "".
     */
    public final String id; //reqId
    // 上传耗时
    public final long duration;
    // 发送数据的尺寸
    public final long sent;
    // 上传的 UpToken
    public final String upToken;

    /**
     * Private so that every instance goes through the Builder, which supplies the defaults for
     * status and error.
     */
    private ResponseInfo(JSONObject response, int statusCode, int ret, String path, String serverIp, long duration,
                         long sent, String error, String upToken, long totalSize, boolean isMakeFile,
                         MkFileResponse mkFileResponse, String id, long timeStamp) {
        this.response = response;
        this.statusCode = statusCode;
        this.path = path;
        this.duration = duration;
        this.error = error;
        this.serverIp = serverIp;
        this.id = id == null ? "" : id;
        // A timestamp of 0, the Builder default, is replaced by the current time in seconds, not
        // milliseconds.
        this.timeStamp = timeStamp != 0 ? timeStamp : System.currentTimeMillis() / 1000;
        this.sent = sent;
        this.upToken = upToken;
        this.totalSize = totalSize;
        this.ret = ret;
        this.isMakeFile = isMakeFile;
        this.mkFileResponse = mkFileResponse;
    }

    /**
     * 获取上传的操作类型
     *
     * @param path
     * @return
     */
    private static String getUpType(String path) {
        // Takes the first path segment. "/mkblk/4194304" gives "mkblk"; "/" gives "form"; "/abc"
        // has no second slash and gives ""; null or a path not starting with "/" leaves subPath ""
        // and also gives "".
        String subPath = "";
        if (path != null && path.startsWith("/")) {
            if ("/".equals(path)) {
                return "form";
            } else {
                int index = path.indexOf("/", 1);
                if (index < 1) {
                    return "";
                } else {
                    subPath = path.substring(1, index);//截取第一个/之后，第二个/之间的区间的字符串
                }
            }
        }
        switch (subPath) {
            case "bput":
                return "bput";
            case "mkblk":
                return "mkblk";
            case "mkfile":
                return "mkfile";
            case "put":
                return "put";
            default:
                return "";
        }
    }

    /**
     * 文件大小为0异常
     *
     * @param upToken
     * @return
     */
    public static ResponseInfo zeroSize(String upToken) {
        // Built without a response, so isOK is false; the status is also not one that needRetry
        // accepts, so it is never retried.
        return new Builder().setStatusCode(ZeroSizeFile).setUpToken(upToken).setError("file or data size is zero").build();
    }

    /**
     * 用户取消上传
     *
     * @param upToken
     * @return
     */
    public static ResponseInfo cancelled(String upToken) {
        return new Builder().setStatusCode(Cancelled).setUpToken(upToken).setError("cancelled by user").build();
    }

    /**
     * 参数错误
     *
     * @param message
     * @param upToken
     * @return
     */
    public static ResponseInfo invalidArgument(String message, String upToken) {
        return new Builder().setStatusCode(InvalidArgument).setUpToken(upToken).setError(message).build();
    }

    /**
     * 参数错误
     *
     * @param message
     * @return
     */
    public static ResponseInfo invalidToken(String message) {
        return new Builder().setStatusCode(InvalidToken).setError(message).build();
    }

    public static ResponseInfo getHasDownloadedInfo() {
        // Error stays the Builder default "", and isOK treats this status as success.
        return new Builder().setStatusCode(HAS_DOWNLOADED).build();
    }

    public static ResponseInfo getMd5ErrorInfo() {
        return new Builder().setStatusCode(MD5_ERROR).setError("上传文件摘要校验出错！").build();
    }


    /**
     * 文件错误
     *
     * @param e
     * @param upToken
     * @return
     */
    public static ResponseInfo fileError(Exception e, String upToken) {
        return new Builder().setStatusCode(InvalidFile).setUpToken(upToken).setError(e.getMessage()).build();
    }

    /**
     * 注意：在 preQuery 中使用。
     *
     * @param statusCode
     * @return
     */
    public static ResponseInfo networkError(int statusCode, String upToken) {
        // The status is passed in by the caller, so whether needRetry is true depends on that
        // code.
        return new Builder().setStatusCode(statusCode).setUpToken(upToken).setError("Network error during preQuery").build();
    }

    /**
     * 请求是否被取消
     */
    public boolean isCancelled() {
        return statusCode == Cancelled;
    }

    /**
     * 请求是否成功
     * 除了status code为200以外，为了保险起见，我们再判断一下error，response
     */
    public boolean isOK() {
        // All four conditions must hold for a real reply: status 200, no error text, a parsed body
        // and ret 0. A 200 whose body has ret 1 and a msg fails on both error and ret.
        return (statusCode == REQUEST_SUCCESS && TextUtils.isEmpty(error) && response != null && ret == 0) || statusCode == HAS_DOWNLOADED;
    }

    /**
     * 网络断开
     *
     * @return
     */
    public boolean isNetworkBroken() {
        // Same set of codes as isStatusCodeForBrokenNetwork, checked on this instance's status.
        return statusCode == NetworkError
                || statusCode == UnknownHost
                || statusCode == CannotConnectToHost
                || statusCode == TimedOut
                || statusCode == NetworkConnectionLost;
    }

    /**
     * 是否是服务器端的错误
     * @return
     */
    public boolean isServerError() {
        // Any 5xx status except 579 counts as a server error.
        return statusCode >= 500 && statusCode < 600 && statusCode != 579;
    }

    /**
     * 是否需要重试
     *
     * @return
     */
    public boolean needRetry() {
        // Cancellation is checked first, so a user cancel is never retried.
        if (isCancelled()) {
            return false;
        }
        //网络错误或text解析异常就需要重录
        boolean needRetry = isNetworkBroken() || (statusCode == REQUEST_SUCCESS && !TextUtils.isEmpty(error)) ? true : false;
        if (!needRetry) {
            return false;
        }
        //服务器端的一些错误，不需要重传
        if (isServerError()) {
            return false;
        }
        //参数错误和服务器操作错误不重试
        if (REQUEST_PARAMS_ERROR == statusCode) {
            return false;
        }
        if (REQUEST_SERVER_OPERATE_ERROR == statusCode) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale; duration is printed as
        // stored.
        return String.format(Locale.ENGLISH, "{ver:%s,ResponseInfo:%s,status:%d,  path:%s, serverIp:%s, duration:%d s, time:%d, sent:%d,error:%s}",
                XmUploaderConstants.VERSION,id, statusCode, path, serverIp, duration, timeStamp, sent, error);
    }

    /**
     * 是否网络断开的错误码
     *
     * @param statusCode
     * @return
     */
    public static boolean isStatusCodeForBrokenNetwork(int statusCode) {
        // Static form of isNetworkBroken for callers that hold only a status code.
        return statusCode == ResponseInfo.NetworkError
                || statusCode == ResponseInfo.UnknownHost
                || statusCode == ResponseInfo.CannotConnectToHost
                || statusCode == ResponseInfo.TimedOut
                || statusCode == ResponseInfo.NetworkConnectionLost;
    }

    /**
     * Collects optional values before construction; each setter returns the Builder for chaining
     * and may be called in any order before build.
     */
    public static class Builder {
        private int statusCode;
        private int ret = 0;
        private String serverIp;
        private String id;
        private long timeStamp;
        private long sent;
        private String path;
        private String error;
        private long duration;
        private String upToken;
        private long totalSize;
        private boolean isMakeFile;
        private MkFileResponse mkFileResponse;
        private JSONObject response;

        public Builder() {
            // Starting values: status -1 (NetworkError) and error "", so an unset status reads as
            // a broken network.
            statusCode = -1;
            error = "";
        }

        public Builder setStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder setError(String error) {
            this.error = error;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder setIp(String serverIp) {
            String ipv4 = ("" + serverIp).split(":")[0];
            this.serverIp = ipv4.substring(Math.max(0, ipv4.indexOf("/") + 1));
            return this;
        }


        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public Builder setSent(long sent) {
            this.sent = sent;
            return this;
        }

        public Builder setUpToken(String upToken) {
            this.upToken = upToken;
            return this;
        }

        public Builder setTotalSize(long totalSize) {
            this.totalSize = totalSize;
            return this;
        }

        public Builder setMkFileResponse(MkFileResponse mkFileResponse) {
            this.mkFileResponse = mkFileResponse;
            return this;
        }

        public Builder setResponse(JSONObject response) {
            this.response = response;
            return this;
        }

        public Builder setRet(int ret) {
            this.ret = ret;
            return this;
        }

        public Builder setIsMakeFile(boolean isMakeFile) {
            this.isMakeFile = isMakeFile;
            return this;
        }

        public ResponseInfo build() {
            return new ResponseInfo(response, statusCode, ret, path, serverIp, duration, sent, error, upToken, totalSize, isMakeFile,
                    mkFileResponse, id, timeStamp);
        }

    }
}
