/*
 * A generic dialog base that passes its constructors through to BaseDialog and refuses to show
 * when its Activity context is finishing or destroyed.
 */
package com.ximalaya.ting.android.mountains.pages.dialog.xmlyDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ximalaya.ting.android.firework.dialog.BaseDialog;

public class XmBaseDialog<T extends Dialog> extends BaseDialog<T> {
    public XmBaseDialog(@NonNull Context context) {
        super(context);
    }

    public XmBaseDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected XmBaseDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Activity 已结束或已销毁时不显示弹窗
     */
    @Override
    public void show() {
        if (getContext() == null) {
            return;
        }
        // Contexts that are not Activities skip these checks and are shown.
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            if (activity.isFinishing()) {
                return;
            }
            // Activity.isDestroyed exists only from API 17, so older devices rely on the
            // isFinishing check alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                return;
            }
        }

        super.show();
    }
}
