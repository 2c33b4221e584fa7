/*
 * Wraps another RequestBody and reports upload progress. Type and length come from the wrapped
 * body. writeTo sends its bytes through a forwarding sink that adds up what reaches the real sink
 * and passes the running total to the listener.
 */
package com.ximalaya.ting.android.data.http.impl.body;

import android.util.Log;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends CommonBody {

    private final ProgressListener listener;
    private final RequestBody body;
    private BufferedSink bufferedSink;

    public ProgressRequestBody(RequestBody body, ProgressListener listener) {
        this.listener = listener;
        this.body = body;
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
        // A new counting sink is created for each writeTo call around the given sink, so its byte
        // count starts again per call.
        bufferedSink = null;
        BufferedSink countingSink = sink(sink);
        try {
            body.writeTo(countingSink);
            // Pushes bytes still held in the wrapping buffer to the caller's sink, so they are
            // written and counted before writeTo returns.
            countingSink.emit();
        } catch (Exception e) {
            Log.e("ProgressRequestBody", "ProgressRequestBody = " + e.getMessage());
            throw e;
        }
    }

    private BufferedSink sink(Sink sink) {//BufferedSink的构造要以Sink为参数
        if (bufferedSink == null) {
            bufferedSink = Okio.buffer(new ForwardingSink(sink) {
                long totalBytesWrite = 0L;

                // Runs when the Okio buffer hands over data, so progress comes in buffer-sized
                // steps rather than per body write. contentLength is asked again on each call and
                // is -1 when the wrapped body doesn't know its length.
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    totalBytesWrite += byteCount;
                    if (listener != null)
                        listener.update(totalBytesWrite, contentLength());
                }
            });
        }
        return bufferedSink;
    }

    public interface ProgressListener {
        void update(long totalBytesWrite, long contentLength);
    }
}
