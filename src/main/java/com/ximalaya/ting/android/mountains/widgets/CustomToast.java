/*
 * Static helpers that show one styled toast at a time. The four entry points differ only in
 * background drawable, text color and duration, and all of them go through showToast, which
 * cancels the toast it last showed before creating the new one.
 */
package com.ximalaya.ting.android.mountains.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.MainApplication;

import java.lang.ref.WeakReference;

public class CustomToast {

    /**
     * Held weakly so that the static field does not keep a Toast alive; if the toast has already
     * been collected, there is nothing to cancel.
     */
    private static WeakReference<Toast> reference;

    public static void showErrorToast(String msg) {
        showToast(msg, R.drawable.shape_toast_error, Color.WHITE, Toast.LENGTH_SHORT);
    }

    public static void showErrorToast(String msg, int duration) {
        showToast(msg, R.drawable.shape_toast_error, Color.WHITE, duration);
    }

    public static void showSuccToast(String msg, int duration) {
        showToast(msg, R.drawable.shape_toast_succ, Color.WHITE, duration);
    }

    public static void showNormalToast(String msg, int duration) {
        showToast(msg, R.drawable.shape_toast_normal, Color.rgb(93, 93, 93), duration);
    }

    private static void showToast(String msg, int resId, int color, int duration) {
        // A null message returns early and leaves any current toast on screen.
        if (msg == null) {
            return;
        }
        if (reference != null) {
            Toast lastToast = reference.get();
            reference.clear();
            if (lastToast != null) {
                lastToast.cancel();
            }
        }
        Context context = MainApplication.getInstance();
        TextView textView = new TextView(context);
        textView.setBackgroundResource(resId);
        textView.setGravity(Gravity.CENTER);
        textView.setText(msg);
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        Toast toast = new Toast(context);
        toast.setView(textView);
        int xOffset = 0;
        // Places the toast 80 dp below the top edge, converted to pixels: a density of 2.0 gives
        // 160 px, and 3.0 gives 240 px.
        int yOffset = Math.round(80 * context.getResources().getDisplayMetrics().density);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, xOffset, yOffset);
        toast.setDuration(duration);
        toast.show();
        reference = new WeakReference<>(toast);
    }
}
