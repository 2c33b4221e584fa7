/*
 * A full-width, bottom-anchored input dialog for hybrid prompts. Callers set placeholder, input
 * type, max length, default text and the OK text and listener before showing. onCreate builds the
 * window, finds the views, then apply pushes those fields into the views, so values set after
 * creation are not applied. The OK button and the keyboard's send, done or enter key both hand the
 * current text to the listener and dismiss the dialog.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.pages.dialog.xmlyDialog.XmBaseDialog;

public class InputDialog extends XmBaseDialog {

    private String mPlaceHolderText;
    private String mInputType;
    private int mMaxLength;
    private String mDefaultText;
    private String mBtnOkText;
    EditText mEditText;

    private TextView mTvOK;
    OnPromptClick mBtnOkClickListener;

    public InputDialog(@NonNull Context context) {
        super(context, R.style.host_share_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initUI must run first: it sets the content view that initView searches, and apply needs
        // both views found.
        initUI();
        initView();
        apply();
    }

    private void apply() {
        if (!TextUtils.isEmpty(mPlaceHolderText)) {
            mEditText.setHint(mPlaceHolderText);
        }
        if (!TextUtils.isEmpty(mBtnOkText)) {
            mTvOK.setText(mBtnOkText);
        }
        // Only "number" and "password" change the field's type; any other value keeps the type
        // from the layout.
        if (!TextUtils.isEmpty(mInputType)) {
            if ("number".equals(mInputType)) {
                mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if ("password".equals(mInputType)) {
                mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }

        // Zero, the default, leaves the field unbounded.
        if (mMaxLength != 0) {
            InputFilter[] filters = {new InputFilter.LengthFilter(mMaxLength)};
            mEditText.setFilters(filters);
        }

        if (!TextUtils.isEmpty(mDefaultText)) {
            // The default text is cut by hand to match the filter, and the caret goes to the end of
            // what the field holds. For example, "abcdef" with max 4 becomes "abcd" and the caret goes to 4.
            if (mDefaultText.length() > mMaxLength && mMaxLength > 0) {
                mDefaultText = mDefaultText.substring(0, mMaxLength);
            }
            mEditText.setText(mDefaultText);
            mEditText.setSelection(mEditText.getText().length());
        }

        // The listener runs before dismissal; the isShowing check keeps a second tap from
        // dismissing an already hidden dialog.
        mTvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBtnOkClickListener != null) {
                    mBtnOkClickListener.onClick(mEditText.getText().toString());
                }
                if (isShowing()) {
                    dismiss();
                }
            }
        });

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // True only for a key-down event of the enter key.
                boolean isEnterDown = false;
                if (event != null) {
                    if (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN)
                            isEnterDown = true;
                    }
                }
                // Only the send and done actions or that key-down submit like the OK button.
                // Anything else returns false, so default handling goes on.
                if (actionId != EditorInfo.IME_ACTION_SEND && actionId != EditorInfo.IME_ACTION_DONE && !isEnterDown)
                    return false;
                // Same submit path as the OK button: listener first, then dismiss.
                if (mBtnOkClickListener != null) {
                    mBtnOkClickListener.onClick(mEditText.getText().toString());
                }
                if (isShowing()) {
                    dismiss();
                }
                return true;
            }
        });

    }

    public void setPlaceHolderText(String placeHolderText) {
        this.mPlaceHolderText = placeHolderText;
    }

    public void setInputType(String inputType) {
        this.mInputType = inputType;
    }

    public void setMaxLength(int maxLength) {
        this.mMaxLength = maxLength;
    }

    public void setDefaultText(String defaultText) {
        this.mDefaultText = defaultText;
    }

    /**
     * An empty button text keeps the layout's label; a null listener makes submit just close the
     * dialog.
     */
    public void setBtnOkListener(String btnOkText, OnPromptClick btnOkClickListener) {
        this.mBtnOkText = btnOkText;
        this.mBtnOkClickListener = btnOkClickListener;
    }

    private void initView() {

        mEditText = findViewById(R.id.edit_input);
        mTvOK = findViewById(R.id.ok_btn);

    }

    /**
     * No dim behind, keyboard opened with the dialog, full width at the bottom, and a touch
     * outside cancels it.
     */
    private void initUI() {
        setContentView(R.layout.hybrid_dialog_input);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(lp);

        setCanceledOnTouchOutside(true);

    }

    /**
     * Receives the field's text at the moment of submission, possibly empty.
     */
    public interface OnPromptClick {
        void onClick(String value);
    }
}
