/*
 * Decorates an OkHttp request body so that each chunk written to the network passes through a
 * counting sink. Before each chunk the sink checks the cancellation signal. After each chunk it
 * passes the running total to the progress handler, together with the size given at construction.
 * Content type and length come unchanged from the wrapped body.
 */
package com.ximalaya.ting.android.upload.http;

import com.ximalaya.ting.android.upload.IUpCancellationSignal;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Wraps a request body: reports the bytes written so far and stops the write with a
 * CancellationException once the signal says so.
 */
public final class CountingRequestBody extends RequestBody {
    private final RequestBody body;
    private final IProgressHandler progress;
    private final long totalSize;
    private final IUpCancellationSignal cancellationSignal;

    /**
     * totalSize is reported as given and is not checked against contentLength; progress and
     * cancellationSignal may each be null.
     */
    public CountingRequestBody(RequestBody body, IProgressHandler progress, long totalSize, IUpCancellationSignal cancellationSignal) {
        this.body = body;
        this.progress = progress;
        this.totalSize = totalSize;
        this.cancellationSignal = cancellationSignal;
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
        // A new CountingSink is made for each writeTo call, so a repeated write starts its count
        // from zero again.
        BufferedSink counting = Okio.buffer(new CountingSink(sink));
        body.writeTo(counting);
        // Flushing pushes out bytes still held in the wrapper's buffer; without it the tail of the
        // body might never reach the counting sink, and progress would stop short.
        counting.flush();
    }

    private final class CountingSink extends ForwardingSink {
        private long bytesWritten;

        CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            // The signal is checked before writing, so a cancel takes effect at the next chunk
            // boundary and that chunk is never sent.
            if (cancellationSignal != null && cancellationSignal.isCancelled()) {
                throw new IUpCancellationSignal.CancellationException();
            }
            super.write(source, byteCount);
            // Bytes are counted only after the delegate write returns, so a failing write is not
            // reported. Example: chunks of 8192 and 1808 bytes report 8192, then 10000.
            bytesWritten += byteCount;
            if (progress != null) {
                progress.onProgress(bytesWritten, totalSize);
            }
        }
    }
}
