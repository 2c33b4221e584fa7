// Stand-in for the Flutter engine's io.flutter.plugin.common.StringCodec (v1 embedding).
package io.flutter.plugin.common;

/**
 * Passes strings through unchanged, where Flutter's StringCodec converts them to and from UTF-8
 * bytes in a ByteBuffer.
 */
public final class StringCodec implements MessageCodec<String> {

    public static final StringCodec INSTANCE = new StringCodec();

    private StringCodec() {
    }

    @Override
    public Object encodeMessage(String message) {
        return message;
    }

    @Override
    public String decodeMessage(Object message) {
        return message == null ? null : message.toString();
    }
}
