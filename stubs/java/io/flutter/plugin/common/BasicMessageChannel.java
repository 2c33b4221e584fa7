// Stand-in for the Flutter engine's io.flutter.plugin.common.BasicMessageChannel (v1 embedding).
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {

    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /**
     * Sends only; Flutter's channel also takes replies and handlers.
     */
    public void send(T message) {
        messenger.send(name, codec.encodeMessage(message));
    }
}
