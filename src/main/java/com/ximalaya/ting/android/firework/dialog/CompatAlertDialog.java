/*
 * Wraps an AlertDialog so that its show runs the same popup check as BaseDialog. It shows the
 * dialog, finds the tagged id on the decor view, and lets FireworkApi keep or dismiss it.
 * Instances come only from the nested Builder, which forwards display setters to an
 * AlertDialog.Builder. The Builder also keeps the title text, page id, dialog id and ignore flag,
 * and create copies them into the wrapper. The wrapper's IChecked methods return false or do
 * nothing, so its state is fixed when it is created.
 */
package com.ximalaya.ting.android.firework.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.annotation.ArrayRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.ximalaya.ting.android.firework.FireworkApi;
import com.ximalaya.ting.android.firework.Util;
import com.ximalaya.ting.android.firework.model.NativeDialog;
import com.ximalaya.ting.android.timeutil.TimeService;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import org.aspectj.runtime.reflect.Factory;
import org.aspectj.lang.JoinPoint;

/**
 * 对{@link AlertDialog}的简单包装，show时交由{@link FireworkApi}判断是否允许弹出。
 * 通过{@link Builder}创建。
 */
public class CompatAlertDialog implements IChecked {

    /**
     * Set in create from AlertDialog.Builder.create; show does nothing when it is null.
     */
    private AlertDialog alertDialog;
    /**
     * Filled only through Builder.setTitle(int) and passed to the check as the title.
     */
    private CharSequence realTitle;
    private Context activity;
    private String pageId;
    private String dialogClass;
    /**
     * When set, show displays the dialog with no check, popup time or close log.
     */
    private boolean ignore;
    private boolean checked;

    /**
     * Private so that only Builder.create can build instances and fill their fields.
     */
    private CompatAlertDialog() {

    }

    public void show() {
        if (alertDialog != null) {
            AlertDialog dialog = this.alertDialog;
            // PluginAgent is told in the finally block, so the trace hook runs even if
            // AlertDialog.show throws.
            JoinPoint joinPoint = Factory.makeJP(showJoinPoint, this, dialog);
            try {
                dialog.show();
            } finally {
                PluginAgent.aspectOf().afterDialogShow(joinPoint);
            }
        }

        if (alertDialog == null) {
            return;
        }
        if (ignore) {
            return;
        }

        // Unlike in BaseDialog, the window and tag lookups sit outside the try, so exceptions from
        // them are not caught here.
        Window window = alertDialog.getWindow();
        if (window == null) {
            return;
        }
        int tagId = Util.findIdByTag(window.getDecorView());
        if (tagId == 0) return;

        // getResourceEntryName throws Resources.NotFoundException when the tagged id is not a
        // resource. The catch below then leaves the dialog shown.
        try {
            String name = alertDialog.getContext().getResources().getResourceEntryName(tagId);
            if (TextUtils.isEmpty(name)) {
                return;
            }

            // An empty page id, as well as a null one, is resolved from the context and then kept
            // for later shows.
            if (TextUtils.isEmpty(pageId)) {
                pageId = FireworkApi.getInstance().getPageId(activity);
            }

            // When the builder set no id, the default is the AlertDialog's class name, e.g.
            // android.app.AlertDialog.
            if (TextUtils.isEmpty(dialogClass)) {
                dialogClass = alertDialog.getClass().getCanonicalName();
            }
            NativeDialog nativeDialog = new NativeDialog(Util.stringToMD5(name), pageId,
                    name, getRealTitle(), dialogClass);
            // On refusal the AlertDialog is dismissed directly and show returns without setting
            // the showing flag.
            if (!FireworkApi.getInstance().tryShowNativeDialog(nativeDialog)) {
                alertDialog.dismiss();
                return;
            }

            FireworkApi.getInstance().setNtDialogIsShowing(true);

            // Only dialogs counted in the frequency limit move the last popup time.
            if (nativeDialog.isInFrequency()) {
                FireworkApi.getInstance().updateLastPopupTime(TimeService.currentTimeMillis());
            }

            if (!ignore) {
                Util.parseNativeCloseLog(pageId, name, TimeService.currentTimeMillis());
            }
        } catch (Exception ignored) {
            // 并非一定能获取到tag的名称，如果没获取到不做任何其他处理
        }
    }

    // AspectJ织入的join point，用于在AlertDialog.show之后通知埋点
    private static JoinPoint.StaticPart showJoinPoint;

    static {
        // Runs once at class load, before any instance can exist, so show always finds
        // showJoinPoint set.
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("CompatAlertDialog.java", CompatAlertDialog.class);
        showJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("1", "show", "android.app.AlertDialog", "", "", "", "void"), 52);
    }

    /**
     * Exposes the underlying dialog for calls the wrapper does not forward, such as dismiss.
     */
    public AlertDialog getAlertDialog() {
        return alertDialog;
    }

    @Nullable
    @Override
    public String getRealTitle() {
        if (realTitle != null) {
            return realTitle.toString();
        }
        return null;
    }

    /**
     * Always false, because the wrapper keeps no record of approval.
     */
    @Override
    public boolean isChecked() {
        return false;
    }

    /**
     * Does nothing, like the other IChecked setters here, so outside code cannot change the
     * wrapper's check state.
     */
    @Override
    public void setChecked(boolean checked) {

    }

    @Override
    public void setIgnore(boolean ignore) {

    }

    @Override
    public void setPageId(String pageId) {

    }

    @Override
    public void setDlgTitle(String dlgTitle) {

    }

    public static class Builder<T extends Builder> implements IDialog<T> {

        /**
         * Holds all display settings. Each create call builds a fresh AlertDialog from it.
         */
        private AlertDialog.Builder builder;
        /**
         * Filled only by setTitle(int). The CharSequence overload leaves it unchanged.
         */
        private CharSequence realTitle;
        private Context activity;
        private String pageId;
        private String dialogClass;
        private boolean ignore;

        public Builder(@NonNull Context context) {
            builder = new AlertDialog.Builder(context);
            activity = context;
        }

        public Builder(@NonNull Context context, int themeResId) {
            builder = new AlertDialog.Builder(context, themeResId);
            activity = context;
        }


        /**
         * Forwards only to the AlertDialog.Builder and does not keep the text for the check.
         * getRealTitle then reports whatever setTitle(int) stored, or null.
         */
        @SuppressWarnings("unchecked")
        public T setTitle(CharSequence title) {
            builder.setTitle(title);
            return (T) this;
        }

        /**
         * 使用该方法会同时记录title的文本，获取失败时不记录。
         */
        @SuppressWarnings("unchecked")
        public T setTitle(@StringRes int titleId) {
            // Context.getText throws Resources.NotFoundException for an unknown id. In that case
            // realTitle keeps its previous value, while the id is still passed on below.
            try {
                realTitle = activity.getText(titleId);
            } catch (Resources.NotFoundException ignored) {

            }
            builder.setTitle(titleId);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setMessage(CharSequence message) {
            builder.setMessage(message);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setMessage(@StringRes int messageId) {
            builder.setMessage(messageId);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setIcon(@DrawableRes int iconId) {
            builder.setIcon(iconId);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setIcon(Drawable icon) {
            builder.setIcon(icon);
            return (T) this;
        }

        public T setView(int layoutResId) {
            // AlertDialog.Builder.setView(int) exists from API 21. On older devices the layout is
            // dropped and the dialog gets no custom view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setView(layoutResId);
            }
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setView(View view) {
            builder.setView(view);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setPositiveButton(@StringRes int textId, final DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setNeutralButton(CharSequence text, final DialogInterface.OnClickListener listener) {
            builder.setNeutralButton(text, listener);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setNeutralButton(@StringRes int textId, final DialogInterface.OnClickListener listener) {
            builder.setNeutralButton(textId, listener);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setNegativeButton(@StringRes int textId, final DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return (T) this;
        }

        /**
         * @param onDismissListener call back
         */
        @SuppressWarnings("unchecked")
        public T setOnDismissListener(final DialogInterface.OnDismissListener onDismissListener) {
            // AlertDialog.Builder.setOnDismissListener exists from API 17. On older devices the
            // listener is silently not set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.setOnDismissListener(onDismissListener);
            }
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
            builder.setItems(items, listener);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setItems(@ArrayRes int itemsId, final DialogInterface.OnClickListener listener) {
            builder.setItems(itemsId, listener);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setSingleChoiceItems(CharSequence[] items, int checkedItem, final DialogInterface.OnClickListener listener) {
            builder.setSingleChoiceItems(items, checkedItem, listener);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setSingleChoiceItems(@ArrayRes int itemsId, int checkedItem, final DialogInterface.OnClickListener listener) {
            builder.setSingleChoiceItems(itemsId, checkedItem, listener);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setMultiChoiceItems(@ArrayRes int itemsId, boolean[] checkedItems, final DialogInterface.OnMultiChoiceClickListener listener) {
            builder.setMultiChoiceItems(itemsId, checkedItems, listener);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, final DialogInterface.OnMultiChoiceClickListener listener) {
            builder.setMultiChoiceItems(items, checkedItems, listener);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T setDialogId(@NonNull String dialogClass) {
            // An empty id is ignored, so show falls back to the AlertDialog's class name.
            if (!TextUtils.isEmpty(dialogClass)) {
                this.dialogClass = dialogClass;
            }
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T setDialogId(@NonNull Fragment fragment, @NonNull String dialogClass) {
            // An empty id leaves both fields unchanged, and the page id is then resolved from the
            // context at show time.
            if (!TextUtils.isEmpty(dialogClass)) {
                this.dialogClass = dialogClass;
                this.pageId = Util.getPageName(fragment);
            }
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T ignore() {
            // Copied into the wrapper by create, so calling it after create does not affect
            // wrappers already made.
            ignore = true;
            return (T) this;
        }

        /**
         * Each call builds a new AlertDialog and a new wrapper from the builder's current state.
         * Later builder changes do not reach wrappers that already exist.
         */
        public CompatAlertDialog create() {
            CompatAlertDialog compatAlertDialog = new CompatAlertDialog();
            compatAlertDialog.alertDialog = builder.create();
            compatAlertDialog.activity = activity;
            compatAlertDialog.realTitle = realTitle;
            compatAlertDialog.ignore = ignore;
            compatAlertDialog.pageId = pageId;
            compatAlertDialog.dialogClass = dialogClass;
            return compatAlertDialog;
        }

    }
}
