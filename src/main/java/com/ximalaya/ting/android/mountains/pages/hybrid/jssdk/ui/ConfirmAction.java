/*
 * Shows a native dialog with one to three buttons for the page's alert and confirm calls, and
 * reports which button was tapped by its index in the buttonLabels array. Only one dialog is kept
 * at a time: each new request, reset or destroy dismisses the previous one. With two or three
 * buttons, cancelling from outside the buttons reports a fail result instead of an index.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui;

import android.text.TextUtils;

import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.provider.BaseAction;
import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkAction;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui.dialog.DialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmAction extends BaseAction {
    /**
     * The current dialog; null when none is open.
     */
    private DialogBuilder mBuilder;

    @Override
    public void doAction(IhybridContainer container, JSONObject data, BaseJsSdkAction.AsyncCallback callback, Component comp, String tag) {
        super.doAction(container, data, callback, comp, tag);

        String message = data.optString("message");
        String title = data.optString("title");
        JSONArray buttonLabels = data.optJSONArray("buttonLabels");
        // The page must send a non-empty message and between one and three labels. Anything else
        // fails with code -1 and shows no dialog.
        if (TextUtils.isEmpty(message) || buttonLabels == null || buttonLabels.length() == 0 || buttonLabels.length() > 3) {
            callback.callback(NativeResponse.fail(-1, "params error"));
            return;
        }
        // Dismisses a dialog left open by an earlier call so two never stack.
        dismissDialog();
        mBuilder = new DialogBuilder(container.getActivityContext());
        mBuilder.setMessage(message);
        if (!TextUtils.isEmpty(title)) {
            mBuilder.setTitle(title);
        } else {
            // With no title, the title area is hidden rather than left empty.
            mBuilder.setTitleVisibility(false);
        }

        setBuildButtonLabel(callback, mBuilder, buttonLabels);
    }

    /**
     * Position picks the button: index 0 becomes OK, the last index becomes cancel, and any index
     * in between becomes neutral. For the labels No, Maybe, Yes, tapping Yes reports buttonIndex
     * 2. With a single label, index 0 is both first and last, and the first branch wins, so it
     * becomes OK.
     */
    private void setBuildButtonLabel(final BaseJsSdkAction.AsyncCallback callback, DialogBuilder builder, JSONArray buttonLabels) {
        int length = buttonLabels.length();
        for (int i = 0; i < length; i++) {
            // A final copy of the loop index, so each click listener reports its own position.
            final int index = i;
            String labelValue = buttonLabels.optString(index);
            if (!TextUtils.isEmpty(labelValue)) {
                if (i == 0) {
                    builder.setOkBtn(labelValue, new DialogBuilder.DialogCallback() {
                        @Override
                        public void onExecute() {
                            callbackButtonIndex(callback, index);
                        }
                    });
                } else if (i == buttonLabels.length() - 1) {
                    builder.setCancelBtn(labelValue, new DialogBuilder.DialogCallback() {
                        @Override
                        public void onExecute() {
                            callbackButtonIndex(callback, index);
                        }
                    });
                } else {
                    builder.setNeutralBtn(labelValue, new DialogBuilder.DialogCallback() {
                        @Override
                        public void onExecute() {
                            callbackButtonIndex(callback, index);
                        }
                    });
                }
            } else {
                // An empty label sends a fail result but does not stop the loop. The dialog is
                // still shown, so a later tap can send a second callback.
                callback.callback(NativeResponse.fail(-1, "button labels error"));
            }
        }

        // A single button cannot be cancelled, so the page always gets an index back.
        if (length == 1) {
            // 一个按钮
            builder.setCancelable(false);
            builder.showWarning();
        } else if (length == 2) {
            // 两个按钮
            builder.setOutsideTouchExecCallback(false);
            builder.setOutSideCancelListener(new DialogBuilder.DialogCallback() {
                @Override
                public void onExecute() {
                    callback.callback(NativeResponse.fail(-1, "用户取消"));
                }
            });
            builder.showConfirm();
        } else if (length == 3) {
            // 三个按钮
            builder.setOutsideTouchExecCallback(false);
            builder.setOutSideCancelListener(new DialogBuilder.DialogCallback() {
                @Override
                public void onExecute() {
                    callback.callback(NativeResponse.fail(-1, "用户取消"));
                }
            });
            builder.showMultiButton();
        }
    }

    /**
     * Sends a success result carrying {buttonIndex: index}. If the JSON put fails, the page gets
     * no answer.
     */
    private void callbackButtonIndex(BaseJsSdkAction.AsyncCallback callback, int index) {
        JSONObject data = new JSONObject();
        try {
            data.put("buttonIndex", index);
            callback.callback(NativeResponse.success(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reset(IhybridContainer container) {
        super.reset(container);
        // Reset runs the parent first, then closes any open dialog.
        dismissDialog();
    }

    @Override
    public void onDestroy(IhybridContainer container) {
        // The dialog is closed before the parent tears down the action.
        dismissDialog();
        super.onDestroy(container);
    }

    private void dismissDialog() {
        // isShowing is checked first, but the reference is cleared in either case so the next call
        // starts fresh.
        if (mBuilder != null && mBuilder.isShowing()) {
            mBuilder.dismiss();
        }
        mBuilder = null;
    }

    @Override
    public boolean needStatRunloop() {
        return false;
    }
}
