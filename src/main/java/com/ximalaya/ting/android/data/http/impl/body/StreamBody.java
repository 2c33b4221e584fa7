package com.ximalaya.ting.android.data.http.impl.body;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;

import okio.BufferedSink;
import okio.Okio;

/**
 * Body that streams an InputStream, sized from available() at construction time.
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
        // available() is only an estimate. When it is 0, contentLength falls back to the
        // RequestBody default.
        length = is.available();
    }

    @Override
    public long contentLength() throws IOException {
        return length > 0 ? length : super.contentLength();
    }

    @Override
    public MediaType contentType() {
        return type;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Writes exactly length bytes from the stream.
        sink.write(Okio.source(is), length);
    }
}
