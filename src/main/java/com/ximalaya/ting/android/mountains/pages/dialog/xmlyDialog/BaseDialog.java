/*
 * A Dialog base class that, when shown, asks FireworkApi whether it may stay visible and keeps
 * FireworkApi's showing flag up to date. Each constructor sets a default dialogClass from the
 * class name. show displays the dialog first, then finds the decor view's resource entry name and
 * builds a NativeDialog from it. If FireworkApi refuses, the dialog is dismissed again. The
 * checked flag skips that request, the ignore flag skips all reporting, and dismiss always clears
 * the showing flag.
 */
package com.ximalaya.ting.android.mountains.pages.dialog.xmlyDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ximalaya.ting.android.firework.FireworkApi;
import com.ximalaya.ting.android.firework.Util;
import com.ximalaya.ting.android.firework.dialog.IChecked;
import com.ximalaya.ting.android.firework.dialog.IDialog;
import com.ximalaya.ting.android.firework.model.NativeDialog;
import com.ximalaya.ting.android.timeutil.TimeService;

public class BaseDialog<T extends Dialog> extends Dialog implements IChecked, IDialog<T> {
    /**
     * Identifier passed to NativeDialog; setDialogId and setDlgTitle replace it.
     */
    private String dialogClass;
    /**
     * Holds the last setTitle value, which getRealTitle hands to NativeDialog.
     */
    private CharSequence realTitle;
    /**
     * The context whose page id is looked up when pageId is still null.
     */
    private Context activity;
    private boolean checked;
    private String pageId;
    private boolean ignore;

    public BaseDialog(@NonNull Context context) {
        super(context);
        activity = context;
        String className = getClass().getSimpleName();
        // Anonymous classes have an empty simple name, and names of three characters or fewer are
        // also replaced by the full name, e.g. an anonymous class inside Foo becomes its fully
        // qualified name ending in Foo$1.
        if (TextUtils.isEmpty(className) || className.length() <= 3) {
            className = getClass().getName();
        }
        setDialogId(className);
    }

    public BaseDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        activity = context;
        String className = getClass().getSimpleName();
        if (TextUtils.isEmpty(className) || className.length() <= 3) {
            className = getClass().getName();
        }
        setDialogId(className);
    }

    protected BaseDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        activity = context;
        String className = getClass().getSimpleName();
        if (TextUtils.isEmpty(className) || className.length() <= 3) {
            className = getClass().getName();
        }
        setDialogId(className);
    }

    public void setContentView(@NonNull View view) {
        super.setContentView(view);
    }

    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    public void setContentView(@NonNull View view, @Nullable ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
    }

    public void setTitle(@Nullable CharSequence title) {
        realTitle = title;
        super.setTitle(title);
    }

    @Override
    public void show() {
        // The dialog is already on screen here; every early return below leaves it shown, and a
        // refusal removes it later.
        super.show();
        if (ignore) {
            return;
        }
        try {
            Window window = getWindow();
            if (window == null) {
                return;
            }
            // A result of 0 ends the reporting, and the dialog stays visible.
            int dialogId = Util.findIdByTag(window.getDecorView());
            if (dialogId == 0) {
                return;
            }
            // Any exception from here on, such as an unknown resource id, is caught below and ends
            // the reporting with the dialog still shown.
            String dialogName = getContext().getResources().getResourceEntryName(dialogId);
            if (TextUtils.isEmpty(dialogName)) {
                return;
            }
            if (checked) {
                FireworkApi.getInstance().setNtDialogIsShowing(true);
                return;
            }
            // Fetched once and then cached; setPageId or setDialogId(fragment, name) can provide
            // it beforehand.
            if (pageId == null) {
                pageId = FireworkApi.getInstance().getPageId(activity);
            }
            NativeDialog nativeDialog = new NativeDialog(Util.stringToMD5(dialogName), pageId, dialogName, getRealTitle(), dialogClass);
            // If FireworkApi refuses the NativeDialog, dismiss runs, which also sets the showing
            // flag back to false.
            if (FireworkApi.getInstance().tryShowNativeDialog(nativeDialog)) {
                FireworkApi.getInstance().setNtDialogIsShowing(true);
                if (nativeDialog.isInFrequency()) {
                    FireworkApi.getInstance().updateLastPopupTime(TimeService.currentTimeMillis());
                }
                if (!ignore && !checked) {
                    Util.parseNativeCloseLog(pageId, dialogName, TimeService.currentTimeMillis());
                }
            } else {
                dismiss();
            }
        } catch (Exception e) {
        }
    }

    public void dismiss() {
        // Runs for every dismissal, including ignored dialogs and the refusal path in show.
        super.dismiss();
        FireworkApi.getInstance().setNtDialogIsShowing(false);
    }

    @Override
    public T setDialogId(@NonNull Fragment fragment, @NonNull String className) {
        // An empty className leaves both pageId and dialogClass unchanged.
        if (!TextUtils.isEmpty(className)) {
            pageId = Util.getPageName(fragment);
            dialogClass = className;
        }
        // The cast is unchecked, so chained calls work only while T matches the runtime subclass.
        return (T) this;
    }

    @Override
    public T setDialogId(@NonNull String classname) {
        if (!TextUtils.isEmpty(classname)) {
            dialogClass = classname;
        }
        return (T) this;
    }

    @Override
    public T ignore() {
        ignore = true;
        return (T) this;
    }

    public String getRealTitle() {
        return realTitle == null ? null : realTitle.toString();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean check) {
        this.checked = check;
    }

    @Override
    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    @Override
    public void setPageId(String id) {
        this.pageId = id;
    }

    @Override
    public void setDlgTitle(String title) {
        // Writes dialogClass, the same field that setDialogId sets and that show sends in the
        // NativeDialog.
        dialogClass = title;
    }
}
