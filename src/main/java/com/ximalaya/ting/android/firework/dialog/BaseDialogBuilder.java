/*
 * Wraps a dialog supplied by the subclass through getDialog and runs the popup check on it after
 * showing it. The show call is wrapped in a join point so PluginAgent is notified even when
 * Dialog.show throws. For a BaseDialog, whose own show already ran the check, the builder only
 * reads isShowing to learn the outcome. For any other dialog it asks FireworkApi and dismisses on
 * refusal. It then marks IChecked dialogs as checked and hands them the page id, ignore flag and
 * tag name, so their later shows skip the check.
 */
package com.ximalaya.ting.android.firework.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Window;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.ximalaya.ting.android.firework.FireworkApi;
import com.ximalaya.ting.android.firework.Util;
import com.ximalaya.ting.android.firework.model.NativeDialog;
import com.ximalaya.ting.android.timeutil.TimeService;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import org.aspectj.runtime.reflect.Factory;
import org.aspectj.lang.JoinPoint;

public abstract class BaseDialogBuilder<T extends BaseDialogBuilder> implements IDialog<T> {

    // AspectJ织入的join point，用于在Dialog.show之后通知埋点
    private static JoinPoint.StaticPart showJoinPoint;

    private String pageId;
    private String dialogClass;
    private boolean ignore;
    private Context activity;

    static {
        initJoinPoints();
    }

    /**
     * Runs once from the static block at class load, so showJoinPoint is set before any builder
     * can call show.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("BaseDialogBuilder.java", BaseDialogBuilder.class);
        showJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("1", "show", "android.app.Dialog", "", "", "", "void"), 42);
    }

    public BaseDialogBuilder(@NonNull Context context) {
        activity = context;
    }

    @SuppressWarnings("unchecked")
    @CallSuper
    public void show() {
        // getDialog is called again further down and its result cast to IChecked, so subclasses
        // should return the same dialog on every call.
        Dialog dialog = getDialog();
        if (dialog != null) {
            JoinPoint joinPoint = Factory.makeJP(showJoinPoint, this, dialog);
            try {
                dialog.show();
            } finally {
                PluginAgent.aspectOf().afterDialogShow(joinPoint);
            }
        }
        if (dialog == null) {
            return;
        }
        if (ignore) {
            return;
        }

        try {
            Window window = dialog.getWindow();
            if (window == null) {
                return;
            }
            int tagId = Util.findIdByTag(window.getDecorView());
            if (tagId == 0) return;

            String name = dialog.getContext().getResources().getResourceEntryName(tagId);
            if (TextUtils.isEmpty(name)) {
                return;
            }

            String realTitle = null;
            if (dialog instanceof IChecked) {
                realTitle = ((IChecked) dialog).getRealTitle();
            }

            if (pageId == null) {
                pageId = FireworkApi.getInstance().getPageId(activity);
            }
            // When no id was set, falls back to the runtime class, e.g. android.app.AlertDialog
            // for a plain AlertDialog.
            if (dialogClass == null) {
                dialogClass = dialog.getClass().getCanonicalName();
            }

            NativeDialog nativeDialog = new NativeDialog(Util.stringToMD5(name), pageId,
                    name, realTitle, dialogClass);
            boolean selfChecked = dialog instanceof BaseDialog;
            // A BaseDialog that refused itself has already dismissed, so isShowing is false and
            // the builder stops here. Other dialogs are checked at this point and dismissed when
            // FireworkApi refuses.
            if (selfChecked ? !dialog.isShowing() : !FireworkApi.getInstance().tryShowNativeDialog(nativeDialog)) {
                dialog.dismiss();
                return;
            }

            // After this, a later BaseDialog.show on the same dialog only sets the showing flag
            // and skips the check.
            if (dialog instanceof IChecked) {
                ((IChecked) dialog).setChecked(true);
            }

            if (dialog instanceof IChecked) {
                IChecked checked = (IChecked) getDialog();
                checked.setIgnore(ignore);
                checked.setPageId(pageId);
                checked.setDlgTitle(name);
            }

            // For self-checked dialogs, BaseDialog.show already set the showing flag, popup time
            // and close log, so these steps run only for the other dialogs.
            if (!selfChecked) {
                FireworkApi.getInstance().setNtDialogIsShowing(true);
            }

            if (getDialog() != null && !ignore && !selfChecked) {
                if (nativeDialog.isInFrequency()) {
                    FireworkApi.getInstance().updateLastPopupTime(TimeService.currentTimeMillis());
                }
                Util.parseNativeCloseLog(pageId, name, TimeService.currentTimeMillis());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 参考{@link BaseDialog#dismiss()} 解释
     */
    @CallSuper
    public void dismiss() {
        // Only clears the showing flag. Overriding subclasses must call this and dismiss their
        // dialog themselves.
        FireworkApi.getInstance().setNtDialogIsShowing(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T setDialogId(@NonNull String dialogClass) {
        if (!TextUtils.isEmpty(dialogClass)) {
            this.dialogClass = dialogClass;
        }
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T setDialogId(@NonNull Fragment fragment, @NonNull String dialogClass) {
        if (!TextUtils.isEmpty(dialogClass)) {
            this.pageId = Util.getPageName(fragment);
            this.dialogClass = dialogClass;
        }
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T ignore() {
        ignore = true;
        return (T) this;
    }

    protected abstract Dialog getDialog();
}
