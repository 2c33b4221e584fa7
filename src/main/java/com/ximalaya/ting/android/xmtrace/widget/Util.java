package com.ximalaya.ting.android.xmtrace.widget;

import android.view.View;
import android.widget.PopupWindow;

import com.ximalaya.ting.android.xmtrace.R;

/** Marks a shown popup window so that clicks in it are traced as sub-window clicks. */
class Util {
    static void setMarkForPopupWindow(PopupWindow window) {
        View content = window.getContentView();
        if (content == null) return;
        String name = window.getClass().getSimpleName();
        if (name.isEmpty()) name = "pop";
        content.getRootView().setTag(R.id.trace_id_key_pop_class_name, name);
    }
}
