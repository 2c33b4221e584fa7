/*
 * Opens a text-input dialog for the page's input call. Optional placeholder, starting text, input
 * type and maximum length come from the request. Pressing the OK button sends the text back as a
 * success result. Cancelling sends fail -1 with 用户取消. Every dismissal hides the soft keyboard. One
 * dialog is kept at a time and is closed on reset or destroy.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.provider.BaseAction;
import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkAction;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui.dialog.InputDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class InputAction extends BaseAction {
    /**
     * The open input dialog; null after dismissDialog.
     */
    private InputDialog mInputDialog;

    @Override
    public void doAction(final IhybridContainer container, JSONObject data, final BaseJsSdkAction.AsyncCallback callback,
                         Component comp, String tag) {
        super.doAction(container, data, callback, comp, tag);
        String placeholder = data.optString("placeholder");
        String text = data.optString("text");
        String type = data.optString("type");
        // -1 is the default meaning no limit, and the check below skips setMaxLength in that case.
        int maxLength = data.optInt("maxLength", -1);

        // Closes a dialog from an earlier call before building a new one.
        if (mInputDialog != null && mInputDialog.isShowing()) {
            mInputDialog.dismiss();
            mInputDialog = null;
        }
        mInputDialog = new InputDialog(container.getActivityContext());
        // Empty strings from optString mean the field was absent, so the dialog keeps its own
        // defaults.
        if (!TextUtils.isEmpty(placeholder)) {
            mInputDialog.setPlaceHolderText(placeholder);
        }
        if (!TextUtils.isEmpty(text)) {
            mInputDialog.setDefaultText(text);
        }
        if (!TextUtils.isEmpty(type)) {
            mInputDialog.setInputType(type);
        }
        if (maxLength != -1) {
            mInputDialog.setMaxLength(maxLength);
        }
        // The button label is fixed, not taken from the request. The result is sent as {text:
        // value}, and a JSON error sends nothing.
        mInputDialog.setBtnOkListener("确定", new InputDialog.OnPromptClick() {
            @Override
            public void onClick(String text) {
                JSONObject data = new JSONObject();
                try {
                    data.put("text", text);
                    callback.callback(NativeResponse.success(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        mInputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The cast requires the container's context to be an Activity. Without a focused
                // view there is no window token, so the keyboard is left alone.
                Activity activity = (Activity) container.getActivityContext();
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager == null || activity.getCurrentFocus() == null) {
                    return;
                }
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        });

        // Cancel reports failure to the page. The dismiss listener above still runs when the
        // dialog closes.
        mInputDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.callback(NativeResponse.fail(-1, "用户取消"));
            }
        });
        mInputDialog.show();
    }

    @Override
    public void reset(IhybridContainer container) {
        super.reset(container);
        // Reset runs the parent first, then closes any open input dialog.
        dismissDialog();
    }

    @Override
    public void onDestroy(IhybridContainer container) {
        // The dialog is closed before the parent tears down the action.
        dismissDialog();
        super.onDestroy(container);
    }

    private void dismissDialog() {
        // The reference is cleared even when the dialog is not showing.
        if (mInputDialog != null && mInputDialog.isShowing()) {
            mInputDialog.dismiss();
        }
        mInputDialog = null;
    }

    @Override
    public boolean needStatRunloop() {
        return false;
    }
}
