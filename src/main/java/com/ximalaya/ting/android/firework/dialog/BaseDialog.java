/*
 * Shows the dialog first and then asks FireworkApi whether it may stay on screen, dismissing it
 * when the answer is no. The dialog is identified by the resource entry name of an id that
 * Util.findIdByTag finds on the window's decor view. That name is hashed with Util.stringToMD5 and
 * sent together with the page id, the recorded title and dialogClass. The ignore flag skips all
 * checking, while checked marks a dialog already approved elsewhere, such as by BaseDialogBuilder,
 * so show only reports it as showing. dismiss always clears the showing flag that show sets.
 */
package com.ximalaya.ting.android.firework.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ximalaya.ting.android.firework.FireworkApi;
import com.ximalaya.ting.android.firework.Util;
import com.ximalaya.ting.android.firework.model.NativeDialog;
import com.ximalaya.ting.android.timeutil.TimeService;

/**
 * 带弹窗管控的Dialog基类，show时交由{@link FireworkApi}判断是否允许弹出。
 *
 * 默认使用类名作为dialogId，类名过短（可能被混淆）时使用完整类名。
 */
public class BaseDialog<T extends Dialog> extends Dialog implements IChecked, IDialog<T> {

    /**
     * Page id sent with the check. It is resolved from the context on first show while still null,
     * or set earlier from a fragment by setDialogId or directly by setPageId.
     */
    private String pageId;
    /**
     * Dialog id sent with the check. The constructors, both setDialogId overloads and setDlgTitle
     * all write it, and the last write wins.
     */
    private String dialogClass;

    private boolean checked;
    private boolean ignore;
    private Context activity;

    private CharSequence realTitle;

    public BaseDialog(@NonNull Context context) {
        super(context);
        activity = context;
        // A simple name of four or more characters becomes the id. An anonymous subclass has an
        // empty simple name and a class named Abc has length 3, so both fall back to the full
        // name, e.g. com.example.Abc.
        String depClass = getClass().getSimpleName();
        if (!TextUtils.isEmpty(depClass) && depClass.length() > 3) {
            setDialogId(depClass);
        } else {
            setDialogId(getClass().getName());
        }
    }

    public BaseDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        activity = context;
        String depClass = getClass().getSimpleName();
        if (!TextUtils.isEmpty(depClass) && depClass.length() > 3) {
            setDialogId(depClass);
        } else {
            setDialogId(getClass().getName());
        }
    }

    protected BaseDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        activity = context;
        String depClass = getClass().getSimpleName();
        if (!TextUtils.isEmpty(depClass) && depClass.length() > 3) {
            setDialogId(depClass);
        } else {
            setDialogId(getClass().getName());
        }
    }

    @Override
    public void setContentView(@NonNull View view) {
        super.setContentView(view);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(@NonNull View view, @Nullable ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
    }

    @Override
    public void setTitle(@Nullable CharSequence title) {
        // Kept so getRealTitle can pass the text along with the popup check.
        realTitle = title;
        super.setTitle(title);
    }

    /**
     * {@link BaseDialog#setTitle(CharSequence)} 会记录title，检查时一并传递。
     * 未通过检查时会直接dismiss。
     */
    @Override
    public void show() {
        // The window and its tagged decor view are only read after super.show, so the check always
        // runs on a dialog that is already visible.
        super.show();
        if (ignore) {
            return;
        }

        // Any exception is swallowed and the dialog stays shown, for example when
        // getResourceEntryName fails because the tagged id is not a resource.
        try {
            Window window = getWindow();
            if (window == null) {
                return;
            }
            int tagId = Util.findIdByTag(window.getDecorView());
            // No tagged id means the dialog is not managed, so it stays shown without a check.
            if (tagId == 0) return;

            String name = getContext().getResources().getResourceEntryName(tagId);
            if (TextUtils.isEmpty(name)) {
                return;
            }

            // An approved dialog skips the check, the popup time and the close log, and is only
            // reported as showing.
            if (checked) {
                FireworkApi.getInstance().setNtDialogIsShowing(true);
                return;
            }
            if (pageId == null) {
                pageId = FireworkApi.getInstance().getPageId(activity);
            }
            NativeDialog nativeDialog = new NativeDialog(Util.stringToMD5(name), pageId,
                    name, getRealTitle(), dialogClass);
            // On refusal the dialog is dismissed at once, and that dismiss also clears the showing
            // flag.
            if (!FireworkApi.getInstance().tryShowNativeDialog(nativeDialog)) {
                dismiss();
                return;
            }

            FireworkApi.getInstance().setNtDialogIsShowing(true);

            // Only dialogs counted in the frequency limit move the last popup time, which is read
            // from TimeService rather than the system clock.
            if (nativeDialog.isInFrequency()) {
                FireworkApi.getInstance().updateLastPopupTime(TimeService.currentTimeMillis());
            }

            if (!ignore && !checked) {
                Util.parseNativeCloseLog(pageId, name, TimeService.currentTimeMillis());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * {@link BaseDialog#dismiss()} 会调用{@link FireworkApi#setNtDialogIsShowing(boolean)}传入false
     */
    @Override
    public void dismiss() {
        super.dismiss();
        FireworkApi.getInstance().setNtDialogIsShowing(false);
    }

    /**
     * An empty dlgClass leaves both pageId and dialogClass unchanged.
     */
    @SuppressWarnings("unchecked")
    @Override
    public T setDialogId(@NonNull Fragment fragment, @NonNull String dlgClass) {
        if (!TextUtils.isEmpty(dlgClass)) {
            pageId = Util.getPageName(fragment);
            dialogClass = dlgClass;
        }
        return (T) this;
    }

    /**
     * 如果baseDialog被混淆了，需要调用该方法传递dialogId。
     */
    @Override
    @SuppressWarnings("unchecked")
    public T setDialogId(@NonNull String dlgClass) {
        // An empty value keeps the id chosen by the constructor.
        if (!TextUtils.isEmpty(dlgClass)) {
            this.dialogClass = dlgClass;
        }
        return (T) this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T ignore() {
        ignore = true;
        return (T) this;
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
     * 获取dialog是否已通过弹窗检查
     */
    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * 设置dialog是否已通过弹窗检查
     */
    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    @Override
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public void setDlgTitle(String dlgTitle) {
        // Writes dialogClass, so the value replaces any id given through setDialogId or the
        // constructor.
        this.dialogClass = dlgTitle;
    }
}
