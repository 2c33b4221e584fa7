package com.ximalaya.ting.android.opensdk.auth.call;

import android.os.Bundle;

import com.ximalaya.ting.android.opensdk.auth.exception.XmlyException;

/**
 * The outcome of one sign-in: the token's values, an error, or the user's cancel.
 */
public interface IXmlyAuthListener {
    void onComplete(Bundle values);

    void onXmlyException(XmlyException e);

    void onCancel();
}
