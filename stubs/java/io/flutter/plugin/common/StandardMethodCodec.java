// Stand-in for the Flutter engine's io.flutter.plugin.common.StandardMethodCodec (v1 embedding).
// In process a method call travels as the MethodCall itself; a success envelope is the list
// [result], an error envelope the list [code, message, details].
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class StandardMethodCodec implements MethodCodec {

    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private StandardMethodCodec() {
    }

    @Override
    public Object encodeMethodCall(MethodCall methodCall) {
        return methodCall;
    }

    @Override
    public MethodCall decodeMethodCall(Object message) {
        if (!(message instanceof MethodCall)) {
            throw new IllegalArgumentException("Method call corrupted");
        }
        return (MethodCall) message;
    }

    @Override
    public Object encodeSuccessEnvelope(Object result) {
        return Collections.singletonList(result);
    }

    @Override
    public Object encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return Arrays.asList(errorCode, errorMessage, errorDetails);
    }

    @Override
    public Object decodeEnvelope(Object envelope) {
        if (envelope instanceof List) {
            List<?> list = (List<?>) envelope;
            if (list.size() == 1) {
                return list.get(0);
            }
            if (list.size() == 3 && (list.get(0) instanceof String)) {
                throw new FlutterException((String) list.get(0), (String) list.get(1), list.get(2));
            }
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }
}
