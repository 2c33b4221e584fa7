/*
 * Receives exceptions from React Native native module calls and reports each one, tagged with the
 * current bundle's name and version when a bundle is set. It then forwards the exception to a
 * listener that is held only weakly. When no listener is reachable, the latest exception is stored
 * and delivered once when a listener is next set.
 */
package com.ximalaya.reactnative.error;

import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.utils.ErrorReporter;
import com.ximalaya.reactnative.utils.Logger2;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ReactExceptionHandler implements NativeModuleCallExceptionHandler {
    /**
     * Weak, so this handler does not keep the listener alive; a collected listener counts as
     * absent and its errors become pending.
     */
    private WeakReference<ErrorListener> errorListenerRef;
    private Throwable pendingError;
    private Bundle2 bundle;

    public interface ErrorListener {
        void onError(Throwable throwable);
    }

    public void setBundle(Bundle2 bundle) {
        this.bundle = bundle;
    }

    @Override
    public void handleException(Throwable throwable) {
        Logger2.error("---handleException---\n" + throwable.getMessage());
        HashMap<String, Object> params = null;
        if (bundle != null) {
            params = new HashMap<>();
            params.put("bundle", bundle.getBundleName());
            params.put("version", bundle.getVersion());
        }
        
        // 根据异常类型确定错误框架类型
        String errorFramework = "callModuleException";
        // A link error whose message contains "not found" or "DSO" is reported as
        // soNotFoundException; every other throwable keeps callModuleException.
        if (throwable instanceof UnsatisfiedLinkError) {
            String message = throwable.getMessage();
            if (message.contains("not found") || message.contains("DSO")) {
                errorFramework = "soNotFoundException";
            }
        }
        
        ErrorReporter.report(errorFramework, throwable, params);
        ErrorListener listener = errorListenerRef != null ? errorListenerRef.get() : null;
        if (listener != null) {
            listener.onError(throwable);
        } else {
            pendingError = throwable;
        }
    }

    /**
     * The pending error is cleared after delivery, so it reaches only the first listener set
     * afterwards.
     */
    public void setErrorListener(ErrorListener listener) {
        errorListenerRef = new WeakReference<>(listener);
        if (pendingError != null) {
            listener.onError(pendingError);
        }

        pendingError = null;
    }
}
