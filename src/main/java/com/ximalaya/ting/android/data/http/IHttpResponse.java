/*
 * A response exposes its status code, raw body bytes, headers, an error message and whether it
 * came from cache; ErrorMsg pairs an error number with its text.
 */
package com.ximalaya.ting.android.data.http;

import android.util.Pair;

import com.ximalaya.ting.android.data.IResponse;

import java.util.List;

public interface IHttpResponse extends IResponse {
    ErrorMsg message();

    long runloop();

    int statusCode();

    byte[] rawData();

    List<Pair<String, String>> headers();

    boolean isCache();

    class ErrorMsg {
        private String errMsg;
        private long errNo;

        public ErrorMsg(long errNo, String errMsg){
            this.errMsg = errMsg;
            this.errNo = errNo;
        }

        public long getErrNo() {
            return errNo;
        }

        public void setErrNo(int errNo) {
            this.errNo = errNo;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public void setErrMsg(String errMsg) {
            this.errMsg = errMsg;
        }

        @Override
        public String toString() {
            // Text first, then the number in parentheses: errMsg "timeout" with errNo 408 gives
            // "timeout(408)".
            return errMsg + "(" + errNo + ")";
        }
    }
}
