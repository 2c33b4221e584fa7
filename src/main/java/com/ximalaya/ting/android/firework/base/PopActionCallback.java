/*
 * Close, jump and load events a popup page reports back, each close or jump carrying the Fragment
 * involved.
 */
package com.ximalaya.ting.android.firework.base;

import androidx.fragment.app.Fragment;

public interface PopActionCallback {

    void onClose(Fragment fragment);

    void onJump(Fragment fragment);

    void onLoadSuccess();

    void onLoadFail();

}
