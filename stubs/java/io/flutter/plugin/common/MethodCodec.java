// Stand-in for the Flutter engine's io.flutter.plugin.common.MethodCodec (v1 embedding).
package io.flutter.plugin.common;

public interface MethodCodec {

    Object encodeMethodCall(MethodCall methodCall);

    MethodCall decodeMethodCall(Object message);

    Object encodeSuccessEnvelope(Object result);

    Object encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails);

    /** Returns the result of a success envelope; throws FlutterException for an error envelope. */
    Object decodeEnvelope(Object envelope);
}
