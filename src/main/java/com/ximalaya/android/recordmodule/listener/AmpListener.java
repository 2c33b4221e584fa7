/*
 * Callbacks for amplitude extraction: progress from 0 to 100, periodic amplitudes, completion, or
 * an error message.
 */
package com.ximalaya.android.recordmodule.listener;

public interface AmpListener {

    void onError(String errorMsg);

    void onAmpComplete();

    /**
     * @param progress: [ 0-100]
     */
    void onProgressUpdate(int progress);
    
    /**
     * 每隔一段时间返回：[ 0-150]
     */
    void onAmpDataReceived(int amp);

}
