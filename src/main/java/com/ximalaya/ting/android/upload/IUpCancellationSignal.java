package com.ximalaya.ting.android.upload;

import java.io.IOException;

/**
 * Asked before each block and while a block's bytes are written; true stops the upload.
 */
public interface IUpCancellationSignal {
    boolean isCancelled();

    class CancellationException extends IOException {
        public CancellationException() {
            super("cancelled by user");
        }
    }
}
