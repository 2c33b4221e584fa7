// Stand-in for the Flutter engine's io.flutter.plugin.common.MessageCodec (v1 embedding):
// values stay Java objects in process, the codec only checks their type.
package io.flutter.plugin.common;

public interface MessageCodec<T> {

    Object encodeMessage(T message);

    T decodeMessage(Object message);
}
