package com.ximalaya.ting.android.firework.dialog;

import androidx.fragment.app.Fragment;

/** Names a dialog for the native-dialog rules, or exempts it from them. */
public interface IDialog<T> {
    T setDialogId(String dialogClass);

    T setDialogId(Fragment fragment, String dialogClass);

    T ignore();
}
