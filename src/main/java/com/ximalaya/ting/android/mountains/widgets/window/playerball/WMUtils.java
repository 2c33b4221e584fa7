/*
 * Adds views to and removes them from the window manager as overlay windows, through one shared
 * instance built from the first context passed in. show posts the add to the main thread, sizes
 * the window to the view's measured size at a top-left offset, and records the view so a second
 * show of it is skipped. dismiss removes the view immediately and drops its record. The
 * WindowManager is fetched only inside a posted show, so dismiss and updateLayoutParams take
 * effect only after some show has run.
 */
package com.ximalaya.ting.android.mountains.widgets.window.playerball;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class WMUtils {

    /**
     * Every window addition runs on this main-looper handler.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    private static WMUtils instance;
    private Context context;
    private WindowManager windowManager;
    private final DisplayMetrics dm;
    /**
     * Keyed by view, in insertion order. An entry is set only after addView succeeds, so a show
     * still pending on the handler is not yet seen as added.
     */
    private Map<View, Boolean> isAddedView = new LinkedHashMap<>();

    public static WMUtils getInstance(Context context) {
        if (instance == null) {
            instance = new WMUtils(context);
        }
        return instance;
    }

    private WMUtils(Context context) {
        this.context = context;
        this.dm = context.getResources().getDisplayMetrics();
    }

    public void show(View v, int x, int y) {
        show(v, x, y, true);
    }

    public void show(View v, int x, int y, boolean canTouchable) {
        // Checked on the caller's thread before posting, using the record set by an earlier
        // completed add.
        if (isAddedView.get(v) != null && isAddedView.get(v)) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
                    // From API 26 on, overlay windows use TYPE_APPLICATION_OVERLAY; older versions
                    // use TYPE_SYSTEM_ALERT.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        wl.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        wl.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                    }
                    // 不拦截事件
                    if (canTouchable) {
                        // Not-touch-modal sends touches outside the view to the windows behind it.
                        // Not-touchable passes every touch through the view itself.
                        wl.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                    } else {
                        wl.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                    }
                    // Keeps the fullscreen flag off on top of the flags just assigned.
                    wl.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    wl.format = PixelFormat.TRANSLUCENT;
                    // The window takes the view's unspecified-measured size, e.g. a 150x150 view
                    // gets a 150x150 window whose top-left sits at (x, y).
                    v.measure(0, 0);
                    // 以左上角为基准
                    wl.gravity = Gravity.LEFT | Gravity.TOP;
                    wl.width = v.getMeasuredWidth();
                    wl.height = v.getMeasuredHeight();
                    wl.x = x;
                    wl.y = y;
                    windowManager.addView(v, wl);
                    isAddedView.put(v, true);
                } catch (Exception e) {
                    // Any failure is logged and leaves the view unrecorded, so a later show tries
                    // again.
                    Log.e("????", e.getMessage());
                }
            }
        });
    }


    public void dismiss(View v) {
        if (windowManager == null || v == null) {
            return;
        }
        try {
            // A view with no parent is not attached, so it is skipped. removeViewImmediate
            // detaches it before returning.
            if (v.getParent() != null) {
                windowManager.removeViewImmediate(v);
                isAddedView.remove(v);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void updateLayoutParams(View v, WindowManager.LayoutParams wl) {
        try {
            // Any exception, including one from a still-null windowManager or an unattached view,
            // is caught and printed.
            windowManager.updateViewLayout(v, wl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
