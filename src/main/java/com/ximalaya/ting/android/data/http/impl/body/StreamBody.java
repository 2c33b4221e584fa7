package com.ximalaya.ting.android.data.http.impl.body;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;

import okio.BufferedSink;
import okio.Okio;

/**
 * Body that streams an InputStream of unknown length until the stream ends.
 */
public class StreamBody extends CommonBody {

    public final static MediaType DEFAULT_MEDIA_TYPE = MediaType.parse("application/octet-stream");
    private InputStream is;
    private MediaType type;
    private int length = 0;

    public StreamBody(InputStream is, MediaType type) throws IOException {
        super();
        this.is = is;
        if (type != null) {
            this.type = type;
        } else {
            this.type = DEFAULT_MEDIA_TYPE;
        }
        // available() is only an estimate, so contentLength always falls back to the
        // RequestBody default.
        length = is.available();
    }

    @Override
    public long contentLength() throws IOException {
        return super.contentLength();
    }

    @Override
    public MediaType contentType() {
        return type;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Writes the stream until it is exhausted.
        sink.writeAll(Okio.source(is));
    }
}
