/*
 * Builds and shows a modal message dialog inside an AlertDialog, with a layout of its own. The
 * setters do one of two things: most store text, flags and callbacks in fields that are read
 * later, and the styling setters change the inflated views at once. Each show method (showAlert,
 * showWarning, showConfirm, showMultiButton) first calls initMain. initMain shows the dialog,
 * installs the layout as the window content and fills in the title and message. The show method
 * then wires the buttons it uses and sets how many separators appear. Field-based setters must
 * therefore be called before a show method. destory detaches listeners and clears every view and
 * dialog reference, after which the show methods find null fields and return early.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.firework.dialog.BaseDialogBuilder;

/**
 * The self-bounded type parameter is handed to BaseDialogBuilder, but every setter here returns
 * the raw DialogBuilder type.
 */
public class DialogBuilder<T extends DialogBuilder> extends BaseDialogBuilder<T> {

    @Nullable
    private Context context;
    @Nullable
    private View layout;
    @Nullable
    private TextView titleTv, msgTv;
    /**
     * Created in the constructor and set to null by destory. It is package-private, so code in
     * this package can reach it directly.
     */
    @Nullable
    AlertDialog dialog;
    @Nullable
    private Button cancelBtn, okBtn, neutralBtn;
    /**
     * An empty title stays hidden, because titleVisibility only becomes true once setTitle gets a
     * non-empty string or a resource.
     */
    private String title = "";
    /**
     * This default question is shown when setMessage is never called.
     */
    private CharSequence message = "是否确认？";
    private String okBtnText = "确定";
    private String neutralBtnText = "忽略";
    private String cancelBtnText = "取消";
    /**
     * Holds a color resource id, not a color value. It is resolved in applyOk, and 0 means the
     * layout's own button color is kept.
     */
    private int okBtnTextColor;
    private boolean useScrollingMovementMethod = true;

    /**
     * When non-null, initMain parses the message as HTML and routes link clicks here.
     */
    private UrlCallback urlCallback;
    private DialogInterface.OnKeyListener onKeyListener;
    /**
     * The button listeners read these fields at click time, so replacing a callback after showing
     * still takes effect.
     */
    DialogCallback okCallback, cancelCallback, neutralCallback;
    private DialogCallback outSideCancelCallback;
    /**
     * setCancelable(false) and setOutsideTouchCancel(false) also clear outsideTouchExecCallback,
     * so these flags are not independent.
     */
    private boolean cancelable = true, outsideTouchCancel = true, outsideTouchExecCallback = true, titleVisibility = false;
    /**
     * When false, an outside-touch or back cancel runs outSideCancelCallback instead of
     * cancelCallback.
     */
    private boolean cancelApplyToButton = true;
    /**
     * This flag is consumed once: initMain resets it after applying the wrap-content width.
     */
    private boolean needToFixWidth = false;

    /**
     * The default listener only clears the shared "dialog showing" flag. It is attached to the
     * dialog in initMain, not in the constructor.
     */
    private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            ViewUtil.setHasDialogShow(false);
        }
    };

    /**
     * The dialog is created here but not shown. The layout is inflated without a parent, so it can
     * later become the window's content view, and each view lookup is guarded because inflation
     * may yield null.
     */
    @SuppressLint("NewApi")
    public DialogBuilder(@Nullable Context context) {
        super(context);
        this.context = context;
        this.dialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = LayoutInflater.from(context);
        this.layout = inflater.inflate(R.layout.framework_alert_dialog, null);
        if (null != layout) {
            this.msgTv = layout.findViewById(R.id.msg_tv);
            this.titleTv = layout.findViewById(R.id.title_tv);
            this.cancelBtn = layout.findViewById(R.id.cancel_btn);
            this.okBtn = layout.findViewById(R.id.ok_btn);
            this.neutralBtn = layout.findViewById(R.id.neutral_btn);
        }
    }

    /**
     * An empty string still replaces the title but leaves titleVisibility as it was. For example,
     * setTitle("A") followed by setTitle("") shows an empty title bar.
     */
    public DialogBuilder setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            titleVisibility = true;
        }
        this.title = title;
        return this;
    }


    public DialogBuilder setTitleVisibility(boolean visibility) {
        titleVisibility = visibility;
        return this;
    }


    /**
     * With a null context, neither the title nor its visibility changes.
     */
    public DialogBuilder setTitle(int resId) {
        if (context != null) {
            titleVisibility = true;
            this.title = context.getString(resId);
        }
        return this;
    }

    /**
     * Makes the content container wrap its content instead of using the layout's width, the next
     * time initMain runs.
     */
    public DialogBuilder setLayoutWidth() {
        if (context != null) {
            needToFixWidth = true;
        }
        return this;
    }


    /**
     * If a UrlCallback is set, the message is converted with toString and re-parsed as HTML, so
     * any spans already in the CharSequence are lost.
     */
    public DialogBuilder setMessage(CharSequence msg) {
        this.message = msg;
        return this;
    }


    /**
     * Looks up a string resource. With a null context the previous message stays.
     */
    public DialogBuilder setMessage(int resId) {
        if (context != null) {
            this.message = context.getString(resId);
        }
        return this;
    }


    public DialogBuilder setOkBtn(String okBtnText) {
        this.okBtnText = okBtnText;
        return this;
    }


    /**
     * Takes effect on the button at once. A nonzero color resource given to the three-argument
     * setOkBtn is applied later in applyOk and overrides this value.
     */
    public DialogBuilder setOkBtnTextColor(int textColor) {
        if (okBtn != null) {
            okBtn.setTextColor(textColor);
        }
        return this;
    }


    public DialogBuilder setOkBtn(int okBtnText) {
        if (context != null) {
            this.okBtnText = context.getString(okBtnText);
        }
        return this;
    }


    /**
     * okBtnTextColor is a color resource id, resolved with ContextCompat.getColor only when the
     * dialog is shown.
     */
    public DialogBuilder setOkBtn(String okBtnText, @ColorRes int okBtnTextColor, DialogCallback okCallback) {
        this.okBtnText = okBtnText;
        this.okCallback = okCallback;
        this.okBtnTextColor = okBtnTextColor;
        return this;
    }


    public DialogBuilder setOkBtn(String okBtnText, DialogCallback okCallback) {
        this.okBtnText = okBtnText;
        this.okCallback = okCallback;
        return this;
    }


    public DialogBuilder setOkBtn(DialogCallback okCallback) {
        this.okCallback = okCallback;
        return this;
    }


    /**
     * The callback is stored even when the context is null and the text lookup is skipped.
     */
    public DialogBuilder setOkBtn(int okBtnResId, DialogCallback okCallback) {
        if (context != null) {
            this.okBtnText = context.getString(okBtnResId);
        }
        this.okCallback = okCallback;
        return this;
    }


    public DialogBuilder setNeutralBtn(String neutralBtnText, DialogCallback neutralCallback) {
        this.neutralBtnText = neutralBtnText;
        this.neutralCallback = neutralCallback;
        return this;
    }


    public DialogBuilder setNeutralBtn(int neutralBtnResId, DialogCallback neutralCallback) {
        if (context != null) {
            this.neutralBtnText = context.getString(neutralBtnResId);
        }
        this.neutralCallback = neutralCallback;
        return this;
    }


    public DialogBuilder setCancelBtn(String cancelBtnText, DialogCallback cancelCallback) {
        this.cancelBtnText = cancelBtnText;
        this.cancelCallback = cancelCallback;
        return this;
    }


    public DialogBuilder setCancelBtn(int cancelBtnResId, DialogCallback cancelCallback) {
        if (context != null) {
            this.cancelBtnText = context.getString(cancelBtnResId);
        }
        this.cancelCallback = cancelCallback;
        return this;
    }


    /**
     * Changes only the callback; the button text keeps its current value.
     */
    public DialogBuilder setCancelBtn(DialogCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
        return this;
    }


    public DialogBuilder setCancelBtn(String cancelBtnText) {
        this.cancelBtnText = cancelBtnText;
        return this;
    }


    public DialogBuilder setCancelBtn(int cancelBtnResId) {
        if (context != null) {
            this.cancelBtnText = context.getString(cancelBtnResId);
        }
        return this;
    }

    public DialogBuilder setCancelBtnTextColor(int textColor) {
        if (cancelBtn != null) {
            cancelBtn.setTextColor(textColor);
        }
        return this;
    }

    /**
     * The single-argument TextView.setTextSize uses scaled pixels. Zero or negative sizes are
     * ignored.
     */
    public DialogBuilder setTitleTextSize(float size) {
        if (size > 0) {
            if(titleTv != null) {
                titleTv.setTextSize(size);
            }
        }
        return this;
    }

    public DialogBuilder setMsgTextSize(float size) {
        if(size > 0) {
            if (null != msgTv) {
                msgTv.setTextSize(size);
            }
        }
        return this;
    }

    /**
     * Once this is set, initMain sees a LinkMovementMethod and does not replace it with scrolling.
     */
    public DialogBuilder setMsgLinkMovementMethod() {
        if(null != msgTv) {
            msgTv.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return this;
    }

    /**
     * type is a TextView auto-link mask, applied to the message view immediately.
     */
    public DialogBuilder setMsgLinkType(int type){
        if(null != msgTv) {
            msgTv.setAutoLinkMask(type);
        }
        return this;
    }

    public DialogBuilder setUseScrollingMovementMethod(boolean use) {
        this.useScrollingMovementMethod = use;
        return this;
    }

    public DialogBuilder setMessageClickable(boolean clickable) {
        if(null != msgTv) {
            msgTv.setClickable(clickable);
        }
        return this;
    }

    /**
     * Applies one sp size to all three buttons, whether or not the dialog later shows them.
     */
    public DialogBuilder setBtnTextSize(float size) {
        if(size > 0) {
            if(null != cancelBtn) {
                this.cancelBtn.setTextSize(size);
            }
            if(null != okBtn) {
                this.okBtn.setTextSize(size);
            }
            if(null != neutralBtn) {
                this.neutralBtn.setTextSize(size);
            }
        }
        return this;
    }

    /**
     * The dimension resource is converted to whole pixels and set in pixel units, so the system
     * font scale is not applied again.
     */
    public DialogBuilder setTitleTextSizeId(int sizeResId) {
        if(sizeResId > 0) {
            if(null != titleTv && null != context) {
                titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,context.getResources().getDimensionPixelSize(sizeResId));
            }
        }
        return this;
    }

    /**
     * sizePx is applied as raw pixels above and below the message, and the left and right padding
     * are set to 0.
     */
    public DialogBuilder setMsgPaddingTopBottom(int sizePx) {
        if(sizePx > 0) {
            if(null != msgTv && null != context) {
                msgTv.setPadding(0, sizePx, 0, sizePx);
            }
        }
        return this;
    }

    public DialogBuilder setMsgTextSizeId(int sizeResId) {
        if(sizeResId > 0) {
            if(null != msgTv && null != context) {
                msgTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(sizeResId));
            }
        }
        return this;
    }

    public DialogBuilder setBtnTextSizeId(int sizeResId) {
        if(sizeResId > 0) {
            if(null != context) {
                float size = context.getResources().getDimensionPixelSize(sizeResId);
                if(null != cancelBtn) {
                    this.cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }
                if(null != okBtn) {
                    this.okBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }
                if(null != neutralBtn) {
                    this.neutralBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }
            }
        }
        return this;
    }

    public DialogBuilder setMsgMinLines(int lines) {
        if (msgTv != null) {
            msgTv.setMaxLines(lines);
        }
        return this;
    }

    /**
     * Takes Gravity constants and sets where the text sits within the message view.
     */
    public DialogBuilder setMsgGravity(int gravity) {
        if (msgTv != null) {
            msgTv.setGravity(gravity);
        }
        return this;
    }


    /**
     * Passing false also turns off outside-touch cancelling and its callback. Passing true does
     * not turn them back on.
     */
    public DialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (!cancelable) {
            setOutsideTouchCancel(false);
            setOutsideTouchExecCallback(false);
        }
        return this;
    }


    /**
     * Turning outside cancel off also turns off the outside callback. Turning it on leaves
     * outsideTouchExecCallback as it was.
     */
    public DialogBuilder setOutsideTouchCancel(boolean isOutside) {
        if (!isOutside) {
            outsideTouchExecCallback = false;
        }
        this.outsideTouchCancel = isOutside;
        return this;
    }


    public DialogBuilder setOutsideTouchExecCallback(boolean execCallback) {
        this.outsideTouchExecCallback = execCallback;
        return this;
    }

    @SuppressWarnings("unused")
    public DialogBuilder setUrlCallback(UrlCallback urlCallback) {
        this.urlCallback = urlCallback;
        return this;
    }


    /**
     * Attached in initMain only when non-null, so it must be set before a show method is called.
     */
    public DialogBuilder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        this.onKeyListener = onKeyListener;
        return this;
    }

    /**
     * Runs on a cancel only when outside cancelling is on and either the exec flag or
     * cancelApplyToButton is false. See applyCancel.
     */
    @SuppressWarnings("unused")
    public DialogBuilder setOutSideCancelListener(DialogCallback outSideCancelCallback) {
        this.outSideCancelCallback = outSideCancelCallback;
        return this;
    }


    /**
     * Hides the whole button area. The dialog can then close only through back, an outside touch,
     * dismiss() or cancle().
     */
    public void showAlert() {
        setDialogId("dialog_builder_show_alert");
        initMain();
        if (layout != null) {
            layout.findViewById(R.id.btn_border).setVisibility(View.GONE);
            layout.findViewById(R.id.btn_layout).setVisibility(View.GONE);
        }
    }


    /**
     * Shows only the OK button, with a background for a rounded bottom, and no separators.
     * applyCancel(false) still installs the cancel listener, so an outside cancel can run
     * cancelCallback.
     */
    public void showWarning() {
        setDialogId("dialog_builder_show_warning");
        initMain();
        applyNeutral(false);
        applyCancel(false);
        applyOk(true);
        if(layout != null) {
            layout.findViewById(R.id.ok_btn).setBackgroundResource(R.drawable.framework_round_bottom_btn_bg_selector);
        }
        refreshBorder(0);
    }


    /**
     * Shows OK and cancel, with one separator between them.
     */
    public void showConfirm() {
        setDialogId("dialog_builder_show_confirm");
        initMain();
        applyOk(true);
        applyCancel(true);
        applyNeutral(false);
        refreshBorder(1);
    }


    /**
     * Shows OK, cancel and neutral, with both separators visible.
     */
    public void showMultiButton() {
        setDialogId("dialog_builder_show_multi_button");
        initMain();
        applyOk(true);
        applyCancel(true);
        applyNeutral(true);
        refreshBorder(2);
    }

    /**
     * fix memory leaks
     */
    public void destory() {
        if (null != layout) {
            Button ok = layout.findViewById(R.id.ok_btn);
            if (null != ok) {
                ok.setOnClickListener(null);
            }
            Button cancel = layout.findViewById(R.id.cancel_btn);
            if (null != cancel) {
                cancel.setOnClickListener(null);
            }
            Button neu = layout.findViewById(R.id.neutral_btn);
            if (null != neu) {
                neu.setOnClickListener(null);
            }
            onKeyListener = null;
            TextView msg = layout.findViewById(R.id.msg_tv);
            msg.setMovementMethod(null);
        }
        if (null != dialog) {
            dialog.setOnKeyListener(null);
            // removeAllViews on the parent is what separates the layout from the dialog window so
            // both can be released.
            if(layout.getParent() != null) {
                ((ViewGroup) layout.getParent()).removeAllViews();
            }
        }
        okCallback = null;
        cancelCallback = null;
        neutralCallback = null;
        urlCallback = null;
        dialog = null;
        layout = null;
        cancelBtn = null;
        okBtn = null;
        neutralBtn = null;
        msgTv = null;
        titleTv = null;
        ViewUtil.flushStackLocalLeaks(Looper.getMainLooper());
    }

    @SuppressLint("NewApi")
    private void initMain() {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        if (null == dialog || null == layout) {
            return;
        }
        // The base class shows the dialog first. The window's content view is replaced with this
        // layout only afterwards.
        show();
        ViewUtil.setHasDialogShow(true);
        dialog.setOnDismissListener(onDismissListener);


        // Centres the window and dims what lies behind it to 50%.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setDimAmount(0.5f);
            dialog.getWindow().setContentView(layout);
        }
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(outsideTouchCancel);
        // Changes only the width of the content container; its height is left as the layout
        // defines it.
        if (needToFixWidth) {
            LinearLayout content = layout.findViewById(R.id.content_ll);
            ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            content.setLayoutParams(layoutParams);
            needToFixWidth = false;
        }
        if (null != onKeyListener) {
            dialog.setOnKeyListener(onKeyListener);
        }
        // When titleVisibility is false, the title view and its border keep whatever visibility
        // the layout file gives them.
        if (titleVisibility) {
            ((TextView) layout.findViewById(R.id.title_tv)).setText(title);
            layout.findViewById(R.id.title_tv).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.title_border).setVisibility(View.VISIBLE);
        }

        // The HTML path also installs a LinkMovementMethod, which keeps the check below from
        // replacing it.
        if (null != urlCallback) {//set msg with html
            setTextWithHtml((TextView) layout.findViewById(R.id.msg_tv), message.toString(), urlCallback);
        } else {
            ((TextView) layout.findViewById(R.id.msg_tv)).setText(message);
        }

        // When enabled (the default), this sets plain scrolling unless a LinkMovementMethod is
        // already set for HTML messages or by setMsgLinkMovementMethod(); that one also scrolls.
        // Pass false to setUseScrollingMovementMethod() to leave the movement method alone.
        TextView msgView = layout.findViewById(R.id.msg_tv);
        if (useScrollingMovementMethod && !(msgView.getMovementMethod() instanceof LinkMovementMethod)) {
            msgView.setMovementMethod(ScrollingMovementMethod.getInstance());
        }


    }


    @Override
    public void show() {
        super.show();
    }


    /**
     * Wraps the given listener so the shared "dialog showing" flag is still cleared. It only takes
     * effect if called before a show method, because initMain attaches the listener.
     */
    public void setOnDismissListener(final DialogInterface.OnDismissListener dismissListener) {
        onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ViewUtil.setHasDialogShow(false);
                dismissListener.onDismiss(dialog);
            }
        };
    }

    /**
     * counts is the number of separators between visible buttons: 0 hides both, 1 shows the first,
     * 2 shows both. Any other value leaves them unchanged.
     */
    private void refreshBorder(int counts) {
        if (null == layout) {
            return;
        }
        if (counts == 0) {
            layout.findViewById(R.id.btn_separator_border_1).setVisibility(View.GONE);
            layout.findViewById(R.id.btn_separator_border_2).setVisibility(View.GONE);
        } else if (counts == 1) {
            layout.findViewById(R.id.btn_separator_border_1).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.btn_separator_border_2).setVisibility(View.GONE);
        } else if (counts == 2) {
            layout.findViewById(R.id.btn_separator_border_1).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.btn_separator_border_2).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The click handler dismisses before running the callback, so the callback sees the dialog
     * already closing.
     */
    private void applyOk(boolean isEnable) {
        if (null == layout || null == context) {
            return;
        }
        if (isEnable) {
            Button ok = layout.findViewById(R.id.ok_btn);
            ok.setText(okBtnText);
            // Zero means no color resource was given through the three-argument setOkBtn.
            if (okBtnTextColor != 0) {
                ok.setTextColor(ContextCompat.getColor(context, okBtnTextColor));
            }
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != dialog) {
                        dialog.dismiss();
                    }
                    if (null != okCallback) {
                        okCallback.onExecute();
                    }
                }
            });
            ok.setVisibility(View.VISIBLE);
        } else {
            layout.findViewById(R.id.ok_btn).setVisibility(View.GONE);
        }

    }

    /**
     * Only sets the text and click handler. Visibility is changed only on the disabled path.
     */
    private void applyNeutral(boolean isEnable) {
        if (null == layout) {
            return;
        }
        if (isEnable) {
            Button neutral = layout.findViewById(R.id.neutral_btn);
            neutral.setText(neutralBtnText);
            neutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != dialog) {
                        dialog.dismiss();
                    }
                    if (null != neutralCallback) {
                        neutralCallback.onExecute();
                    }

                }
            });
        } else {
            layout.findViewById(R.id.neutral_btn).setVisibility(View.GONE);
        }
    }

    /**
     * Besides the cancel button, this installs the dialog's OnCancelListener, which fires on back
     * or outside-touch cancels. No listener is set here when outsideTouchCancel is false. With the
     * defaults, a cancel runs cancelCallback; setcancelApplyToButton(false) makes it run
     * outSideCancelCallback instead.
     */
    private void applyCancel(boolean isEnable) {
        if (null == layout || null == dialog) {
            return;
        }
        if (isEnable) {
            Button cancel = layout.findViewById(R.id.cancel_btn);
            cancel.setText(cancelBtnText);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != dialog) {
                        dialog.dismiss();
                    }
                    if (null != cancelCallback) {
                        cancelCallback.onExecute();
                    }
                }
            });
            cancel.setVisibility(View.VISIBLE);
        } else {
            layout.findViewById(R.id.cancel_btn).setVisibility(View.GONE);
        }
        if (outsideTouchCancel) {
            if (outsideTouchExecCallback && cancelApplyToButton) {
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != cancelCallback) {
                            cancelCallback.onExecute();
                        }
                    }
                });
            } else {
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != outSideCancelCallback) {
                            outSideCancelCallback.onExecute();
                        }
                    }
                });
            }
        }
    }

    /**
     * Read in applyCancel, so it must be set before showConfirm or showMultiButton.
     */
    public DialogBuilder setcancelApplyToButton(boolean apply){
        cancelApplyToButton = apply;
        return this;
    }

    /**
     * Replaces each parsed URLSpan with a MyURLSpan over the same range, so link taps go to the
     * callback and not to the default URL handling. clearSpans also removes the non-link spans
     * that Html.fromHtml produced, such as bold, so only the links keep any span.
     */
    private static void setTextWithHtml(TextView textView, String html, UrlCallback callback) {
        textView.setText(Html.fromHtml(html));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = textView.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable spannable = (Spannable) textView.getText();
            URLSpan[] urlspans = spannable.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            ssb.clearSpans();
            for (URLSpan urlspan : urlspans) {
                MyURLSpan myURLSpan = new MyURLSpan(urlspan.getURL(), callback);
                ssb.setSpan(myURLSpan, spannable.getSpanStart(urlspan), spannable.getSpanEnd(urlspan), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            textView.setText(ssb);
        }
    }

    /**
     * Acts on the message view immediately. The LinkMovementMethod also keeps initMain from
     * switching the message to plain scrolling.
     */
    public DialogBuilder setTextClickable(View.OnClickListener onClickListener) {
        if (null == layout) {
            return this;
        }

        TextView messageTv = layout.findViewById(R.id.msg_tv);
        messageTv.setMovementMethod(LinkMovementMethod.getInstance());
        messageTv.setClickable(true);
        messageTv.setOnClickListener(onClickListener);
        return this;
    }

    /**
     * Draws with ClickableSpan's default link style and passes the raw href string to the
     * callback.
     */
    static class MyURLSpan extends ClickableSpan {
        private String mUrl;
        private UrlCallback mCallback;

        MyURLSpan(String url, UrlCallback inCallback) {
            mUrl = url;
            mCallback = inCallback;

        }

        @Override
        public void onClick(View widget) {
            if (null != mCallback) {
                mCallback.goToUrl(mUrl);
            }
        }
    }

    /**
     * Returns false after destory, because the dialog reference has been cleared.
     */
    public boolean isShowing() {
        if (null == dialog) {
            return false;
        }
        return dialog.isShowing();
    }

    /**
     * Dismisses through the base class and then the AlertDialog itself, which triggers the dismiss
     * listener attached in initMain.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (null != dialog) {
            dialog.dismiss();
        }
    }

    @Override
    protected Dialog getDialog() {
        return this.dialog;
    }

    /**
     * Unlike dismiss, this cancels the dialog, so the OnCancelListener installed in applyCancel
     * runs before it closes.
     */
    public void cancle() {
        if (null != dialog) {
            dialog.cancel();
        }
    }

    public interface UrlCallback {
        void goToUrl(String url);
    }

    public interface DialogCallback {
        void onExecute();
    }
}
