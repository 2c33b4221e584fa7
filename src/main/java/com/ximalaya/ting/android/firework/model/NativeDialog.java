package com.ximalaya.ting.android.firework.model;

import android.text.TextUtils;

/**
 * A dialog of the app itself that the pop-up rules cover: {@code nativeId} is the MD5 of its
 * layout name. As registered on the server it is on or off and maybe under the global frequency
 * limit.
 */
public class NativeDialog {
    public String nativeId;
    public String pageId;
    public String dialogId;
    public String title;
    public String dialogClass;
    public int status = 1;
    public boolean inFrequency;

    public NativeDialog(String nativeId) {
        this.nativeId = nativeId;
    }

    public NativeDialog(String nativeId, String pageId, String dialogId, String title, String dialogClass) {
        this.nativeId = nativeId;
        this.pageId = pageId;
        this.dialogId = dialogId;
        this.title = title;
        this.dialogClass = dialogClass;
    }

    public boolean isOn() {
        return status == 1;
    }

    public boolean isInFrequency() {
        return inFrequency;
    }

    public void setInFrequency(boolean inFrequency) {
        this.inFrequency = inFrequency;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NativeDialog && TextUtils.equals(nativeId, ((NativeDialog) o).nativeId);
    }

    @Override
    public int hashCode() {
        return nativeId == null ? 0 : nativeId.hashCode();
    }
}
