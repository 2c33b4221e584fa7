package com.ximalaya.ting.android.firework.dialog;

/** A dialog that the native-dialog rules check once before it shows. */
public interface IChecked {
    String getRealTitle();

    boolean isChecked();

    void setChecked(boolean checked);

    void setIgnore(boolean ignore);

    void setPageId(String pageId);

    void setDlgTitle(String dlgTitle);
}
