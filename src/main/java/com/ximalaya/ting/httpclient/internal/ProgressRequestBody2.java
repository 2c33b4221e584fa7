/*
 * Wraps another RequestBody and counts the bytes it writes. writeTo routes the wrapped body
 * through a forwarding sink, which adds each chunk to a running total and reports it with the
 * body's declared length.
 */
package com.ximalaya.ting.httpclient.internal;

import com.ximalaya.ting.httpclient.HttpRequest2;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * A part body that reports to its listener how many of its bytes have been written.
 */
public class ProgressRequestBody2 extends RequestBody {
    private final RequestBody body;
    private final HttpRequest2 request;
    private final HttpRequest2.ProgressListener listener;

    public ProgressRequestBody2(RequestBody body, HttpRequest2 request, HttpRequest2.ProgressListener listener) {
        this.body = body;
        this.request = request;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // OkHttp gives -1 when the length is unknown, and that -1 is passed on as the total.
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            long written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                listener.onProgress(written, total);
            }
        });
        body.writeTo(counting);
        // Flushing pushes the last buffered bytes through the counting sink, so the final report
        // reaches the full count before writeTo returns.
        counting.flush();
    }
}
