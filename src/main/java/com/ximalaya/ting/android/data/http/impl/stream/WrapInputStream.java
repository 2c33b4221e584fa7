/*
 * Defers opening the real stream. The first call to read or available asks the subclass for the
 * stream and caches it, so every later call reads that same stream. close closes the stream only
 * if it was ever built.
 */
package com.ximalaya.ting.android.data.http.impl.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reads from the stream its subclass builds on first use.
 */
public abstract class WrapInputStream extends InputStream {
    private InputStream in;

    protected abstract InputStream wrappedInputStream() throws IOException;

    private InputStream in() throws IOException {
        if (in == null) {
            in = wrappedInputStream();
        }
        return in;
    }

    @Override
    public int read() throws IOException {
        return in().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in().read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return in().available();
    }

    @Override
    public void close() throws IOException {
        // Closing before any read builds nothing and does nothing, so no stream is opened just to
        // be closed.
        if (in != null) {
            in.close();
        }
    }
}
