/*
 * Pixel unit conversion, screen size and status bar helpers. The status bar height is read once by
 * reflection on an internal dimension resource and kept in a static field. Whether the status bar
 * color can change is decided from the API level or from vendor window flags, and is also kept in
 * a static field. fitStatusBar uses both cached values to extend a view under the status bar. The
 * conversions assume a density of 1.5 when no Context is given.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class PixelUtils {

    /**
     * Cached status bar height in pixels. 0 means not yet read or the lookup failed, so a failed
     * lookup is tried again on the next call.
     */
    public static int mStatusBarHeight;
    /**
     * null until canChangeStatusBarColor first computes it. After that the cached answer holds for
     * the rest of the process.
     */
    public static Boolean CAN_CHANGE_STATUSBAR_COLOR ;


    public static int getStatusBarHeight(Context context) {
        if (context == null) {
            return 0;
        }

        if (mStatusBarHeight!=0){
            return mStatusBarHeight;
        }


        Class<?> dimenClass = null;
        Object dimens = null;
        java.lang.reflect.Field field = null;
        int resourceId = 0;
        try {
            // Reflection reads the resource id of the platform's status_bar_height dimension. Any
            // failure leaves the cached height at 0.
            dimenClass = Class.forName("com.android.internal.R$dimen");
            dimens = dimenClass.newInstance();
            field = dimenClass.getField("status_bar_height");
            resourceId = Integer.parseInt(field.get(dimens).toString());
            mStatusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return mStatusBarHeight;
    }


    /**
     * 判断小米是否可以改变状态栏颜色
     */
    static boolean isXiaoMiStatusCheck(Window window) {
        // Returns false unless the manufacturer string matches. It then requires the vendor's
        // layout-params class with its dark-mode flag field, and a setExtraFlags(int, int) method
        // on this Window's class.
        if (!"Xiaomi".equals(Build.MANUFACTURER)) {
            return false;
        }
        Class<? extends Window> clazz = window.getClass();
        try {
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            clazz.getMethod("setExtraFlags", int.class, int.class);
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

    /**
     * 检查魅族能否改变状态栏颜色
     */
    static boolean isMeiZuStatusCheck(Window window) {
        try {
            // The vendor check relies on a hasSmartBar method on Build; if that method is absent,
            // the result is false.
            Build.class.getMethod("hasSmartBar");
        } catch (final NoSuchMethodException e) {
            return false;
        }


        window.getAttributes();

        try {
            // Both fields must exist on WindowManager.LayoutParams for the vendor's dark-icon flag
            // to be settable.
            WindowManager.LayoutParams.class
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            WindowManager.LayoutParams.class
                    .getDeclaredField("meizuFlags");

        } catch (Exception e) {//不能设置标志
            return false;
        }

        return true;
    }

    /**
     * 判断能否改变状态栏颜色
     */
    static boolean canChangeColorCalc(Window window) {
        // From M onward the result is true without any vendor check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        } else {
            //检查Flyme OS 和 MIUI
            if(isMeiZuStatusCheck(window)||isXiaoMiStatusCheck(window)){
                return  true;
            }else{
                return false;
            }
        }


    }

    /**
     * 能否改变状态栏颜色，结果缓存
     */
    public static boolean canChangeStatusBarColor(Window window) {
        // The first call decides the answer. Windows passed on later calls are ignored.
        if (null != CAN_CHANGE_STATUSBAR_COLOR) {
            return CAN_CHANGE_STATUSBAR_COLOR;
        }

        CAN_CHANGE_STATUSBAR_COLOR = canChangeColorCalc(window);

        return CAN_CHANGE_STATUSBAR_COLOR;

    }


    /**
     * 透明状态栏
     */
    public static void transparencyBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0及以上
            Window window = activity.getWindow();
            // setStatusBarColor takes effect only with the translucent flag cleared and the
            // draw-system-bar-backgrounds flag set. The layout flags let content draw under the
            // status bar.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //透明
            window.setStatusBarColor(Color.TRANSPARENT);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//4.4到5.0
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * android 4.4及以上设置状态栏颜色
     */
    public static void setColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//设置透明状态栏,这样才能让 ContentView 向上
            // Adds a colored view of status bar height to the decor view. Each call adds another
            // such view.
            View statusBarTintView = createStatusView(activity, color);
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            decorView.addView(statusBarTintView);//添加一个view 用来改变颜色
            // Takes the first child of the content frame and sets fitsSystemWindows on it, so it
            // is padded below the added status view.
            ViewGroup rootView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            rootView.setFitsSystemWindows(true);
            rootView.setClipToPadding(true);//预留出系统 View 的空间.
        }
    }

    /**
     * 模拟一个statusBar
     */
    private static View createStatusView(Activity activity, int color) {
        int statusBarHeight = getStatusBarHeight(activity);
        View statusBarView = new View(activity);
        // The height comes from getStatusBarHeight, so the view has zero height if that lookup
        // failed.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
        statusBarView.setLayoutParams(lp);
        statusBarView.setBackgroundColor(color);//设置 view 的颜色
        return statusBarView;
    }


    public static void fitStatusBar(Activity activity, View targetView) {
        // For a fixed-height view, the height and the top padding grow by the same amount. For
        // example, a 48px view with a 72px status bar becomes 120px with 72px top padding, which
        // keeps its 48px content area.
        if (canChangeStatusBarColor(activity.getWindow())) {
            ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();
            layoutParams.height += getStatusBarHeight(activity.getApplicationContext());
            targetView.setLayoutParams(layoutParams);
            targetView.setPadding(targetView.getPaddingLeft(), targetView.getPaddingTop() + getStatusBarHeight(activity.getApplicationContext()), targetView.getPaddingRight(), targetView.getPaddingBottom());
        }

    }


    /**
     * 根据手机分辨率从 dp 转成 px
     */
    public static int dp2px(Context context, float dp) {
        if (context == null) {
            // Without a Context, a density of 1.5 is assumed, so 10dp gives 15px.
            return (int) (dp * 1.5);
        }
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.75 gives
        // 27.5, plus 0.5, which is 28.
        return (int) (dp * scale + 0.5f);
    }

    public static float dp2pxReturnFloat(Context context, float dp) {
        if (context == null) {
            return (float)(dp * 1.5);
        }
        final float scale = context.getResources().getDisplayMetrics().density;
        // Unlike dp2px, this returns the exact product without rounding.
        return dp * scale;
    }

    /**
     * 根据手机分辨率从 sp 转成 px
     */
    public static int sp2px(Context context, float sp) {
        if (context == null) {
            return (int) (sp * 1.5);
        }
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }

    /**
     * 根据手机分辨率从 px 转成 dp
     */
    public static int px2dip(Context context, float pxValue) {
        if (context == null) {
            return (int) (pxValue / 1.5 + 0.5f);
        }
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public static int px2sp(Context context, float pxValue) {
        // Unlike the other conversions, this requires a non-null Context.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    /**
     * 获取屏幕宽
     */
    public static int getScreenWidth(Context context) {
        // Returns the shorter screen side, so a 1920x1080 landscape screen gives 1080 in either
        // orientation.
        if (context == null) {
            return 1;
        }
        Resources resources = context.getResources();
        if (resources == null) {
            return 1;
        }
        int width = resources.getDisplayMetrics().widthPixels;
        int height = resources.getDisplayMetrics().heightPixels;
        return width < height ? width : height;
    }

    /**
     * 获取屏幕高
     */
    public static int getScreenHeight(Context context) {
        // Returns the longer screen side, so the result does not depend on the current
        // orientation.
        if (context == null) {
            return 1;
        }
        Resources resources = context.getResources();
        if (resources == null) {
            return 1;
        }
        int width = resources.getDisplayMetrics().widthPixels;
        int height = resources.getDisplayMetrics().heightPixels;
        return width > height ? width : height;
    }
}
