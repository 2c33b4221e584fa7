package com.ximalaya.ting.android.encryptservice;

import android.content.Context;

/** Loads a native library for the caller, where the host has its own way of finding it. */
public interface ILibLoader {
    void loadLib(Context context, String libName);
}
