/* Stand-in for React Native's bridge type (the native bridge cannot load on the JVM). */
package com.facebook.react.bridge;

/** Settles through the two JS callbacks; a reject carries {code, message}. */
public class PromiseImpl implements Promise {
    private static final String DEFAULT_ERROR = "EUNSPECIFIED";
    private Callback resolve;
    private Callback reject;

    public PromiseImpl(Callback resolve, Callback reject) {
        this.resolve = resolve;
        this.reject = reject;
    }

    @Override
    public void resolve(Object value) {
        if (resolve != null) {
            resolve.invoke(value);
        }
    }

    @Override
    public void reject(String code, String message) {
        reject(code, message, null);
    }

    @Override
    public void reject(String code, Throwable e) {
        reject(code, e.getMessage(), e);
    }

    @Override
    public void reject(Throwable reason) {
        reject(DEFAULT_ERROR, reason.getMessage(), reason);
    }

    @Override
    public void reject(String code, String message, Throwable e) {
        if (reject != null) {
            WritableMap error = Arguments.createMap();
            error.putString("code", code == null ? DEFAULT_ERROR : code);
            error.putString("message", message);
            reject.invoke(error);
        }
    }
}
