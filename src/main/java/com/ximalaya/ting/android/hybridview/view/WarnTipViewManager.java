/*
 * Keeps a shared warning tip that is loaded lazily from a ViewStub and shown for a short time,
 * builds an error view that shows a URL and copies it to the clipboard on long press, and holds a
 * flag for injecting variables into the page. The caller first adds the stub returned by
 * getWarnTipStubView to a layout. A ViewStub can only inflate once it has a parent.
 * needShowWarnLine sets a one-shot flag, and showWarnTipViewIfNecessary then inflates the tip on
 * first use, makes it visible and posts a delayed message so the main-looper handler hides it
 * again.
 */
package com.ximalaya.ting.android.hybridview.view;

import android.content.ClipData;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.ximalaya.ting.android.hybridview.HybridEnv;
import com.ximalaya.ting.android.hybridview.R;

/**
 * 为不同类型的 view 提供一个统一的提示信息
 */
public class WarnTipViewManager {
    /**
     * Delay in milliseconds before the hide message fires, so the tip stays up for about 2
     * seconds.
     */
    private static final int TIP_SHOW_TIME = 2000;
    /**
     * Message code for the hide message; the handler hides the tip for any code, so this value
     * only labels the message.
     */
    private static final int CLOSE_TIP_VIEW = 0;

    /**
     * 为 true 时在 showWarnTipViewIfNecessary 中弹出提示
     */
    private boolean showWarnLine = false;
    /**
     * 是否给前端注入变量
     */
    private boolean injectJavascript = true;
    /**
     * Bound to the context's main looper so the delayed hide changes view visibility on the UI
     * thread.
     */
    private Handler handler;

    private ViewStub warnTipStubView;
    /**
     * Null until the first inflate; after that it holds the child tagged "component_tip_warn", not
     * the root of the inflated layout.
     */
    private View warnTipView;

    public WarnTipViewManager(Context context) {
        // The flags are reset here and again whenever initInjectDev is called, so a new manager
        // starts with no tip pending and injection on.
        initInjectDev();
        warnTipStubView = new ViewStub(context);
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    case CLOSE_TIP_VIEW:
                    default:
                        // Every message falls through to hide, whatever its what value.
                        setWarnTipViewVisible(View.GONE);
                        break;
                }
            }
        };
    }

    /**
     * debug 模式相关的初始化值
     */
    public void initInjectDev() {
        showWarnLine = false;
        injectJavascript = true;
    }

    /**
     * Only this setter changes injectJavascript after a reset; getInjectPromise reads it back.
     */
    public void setInjectCtrBySecurity(boolean injectJavascript) {
        this.injectJavascript = injectJavascript;
    }

    public boolean getInjectPromise() {
        return injectJavascript;
    }

    public View getWarnTipStubView() {
        int resId = HybridEnv.getResource("component_tip_warn", "layout");
        // The looked-up id is used only when positive; otherwise the stub keeps whatever layout
        // resource it already had.
        if (resId > 0) {
            warnTipStubView.setLayoutResource(resId);
        }
        return warnTipStubView;
    }

    /**
     * 通过 warnTipStubView 将真正的提示视图从布局资源加载进来
     */
    private View getWarnTipView() {
        if (warnTipView == null) {
            //加载真正的view
            if (warnTipStubView != null) {
                // inflate swaps the stub for the inflated layout in the stub's parent and returns
                // the layout's root.
                warnTipView = warnTipStubView.inflate();
                // The tip is narrowed to the tagged child, so visibility changes affect that view
                // rather than the whole inflated root.
                warnTipView = warnTipView.findViewWithTag("component_tip_warn");
            }
        }
        return warnTipView;
    }

    private void setWarnTipViewVisible(int status) {
        View view = getWarnTipView();
        // When no tip view can be found, the visibility request is silently dropped.
        if (view != null) {
            view.setVisibility(status);
        }
    }

    /**
     * 设置下次调用 showWarnTipViewIfNecessary 时出现提示栏
     * 这个值在 initInjectDev 中重置
     */
    public void needShowWarnLine() {
        showWarnLine = true;
    }

    /**
     * 固定错误提示 view
     */
    public View getErrorView(final Context context, String url) {
        // Null and empty URLs both become "", so the label and the clipboard never receive null;
        // the copy is final so the listener below can capture it.
        final String finalUrl;
        if (TextUtils.isEmpty(url)) {
            finalUrl = "";
        } else {
            finalUrl = url;
        }

        int layout = R.layout.component_tip_error;
        View errorView = null;

        // A null context gives a null return value instead of a view.
        if (layout > 0 && context != null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            //noinspection ConstantConditions
            errorView = layoutInflater.inflate(layout, null);
            if (errorView != null) {
                TextView errorUrl = errorView.findViewWithTag("component_tip_error_url");
                if (errorUrl != null) {
                    errorUrl.setText(finalUrl);
                    errorUrl.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // 从API11开始android推荐使用android.content.ClipboardManager
                            // 为了兼容低版本我们这里使用旧版的android.text.ClipboardManager，虽然提示deprecated，但不影响使用。
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                                ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                cmb.setText(finalUrl);
                            } else {
                                android.content.ClipboardManager cmb = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                cmb.setPrimaryClip(ClipData.newPlainText(null, finalUrl));
                            }
                            Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
                            // Returning false marks the long click as not consumed.
                            return false;
                        }
                    });
                }
            }
        }
        return errorView;
    }

    public void showWarnTipViewIfNecessary() {
        // The flag is cleared before showing, so each needShowWarnLine call shows the tip at most
        // once.
        if (showWarnLine) {
            showWarnLine = false;
            setWarnTipViewVisible(View.VISIBLE);
            if (handler != null) {
                // Each show schedules its own hide TIP_SHOW_TIME later; earlier pending hide
                // messages are not removed here.
                handler.sendEmptyMessageDelayed(CLOSE_TIP_VIEW, TIP_SHOW_TIME);
            }
        }
    }
}
