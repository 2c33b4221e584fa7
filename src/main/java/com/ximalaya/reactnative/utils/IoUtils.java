/*
 * Stream helpers that read everything into bytes or UTF-8 text, and close without throwing.
 */
package com.ximalaya.reactnative.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IoUtils {

    /**
     * Copies in 4096-byte chunks until end of stream; the stream is left open for the caller to
     * close.
     */
    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    public static String readString(InputStream in) throws IOException {
        return new String(readStream(in), StandardCharsets.UTF_8);
    }

    public static void close(Closeable closeable) {
        closeQuietly(closeable);
    }

    public static void closeQuietly(Closeable closeable) {
        // A null closeable is a no-op, and close behaves exactly like closeQuietly.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing left to do with a stream that cannot close
            }
        }
    }
}
