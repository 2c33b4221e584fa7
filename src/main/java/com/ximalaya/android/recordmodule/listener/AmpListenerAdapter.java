/*
 * No-op implementation of AmpListener, so callers override only the callbacks they need.
 */
package com.ximalaya.android.recordmodule.listener;

public class AmpListenerAdapter implements AmpListener {
    @Override
    public void onError(String errorMsg) {
    }

    @Override
    public void onAmpComplete() {
    }

    @Override
    public void onProgressUpdate(int progress) {
    }

    @Override
    public void onAmpDataReceived(int amp) {
    }

}
