// Stand-in for the Flutter engine's io.flutter.plugin.common.BinaryMessenger (v1 embedding).
// No Dart runs here: messages are the decoded Java values, handed over in process.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Sends a message to the Dart side of the channel; the reply (or null) goes to callback. */
    void send(String channel, Object message, BinaryReply callback);

    void send(String channel, Object message);

    /** Sets the platform handler of a channel (null removes it). */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
