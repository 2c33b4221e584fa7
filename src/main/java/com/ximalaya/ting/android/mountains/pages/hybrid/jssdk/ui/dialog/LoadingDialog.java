/*
 * A centered, wrap-content loading dialog that an outside touch cannot cancel. Title and icon flag
 * are stored by setters and applied once in onCreate, so they must be set before the first show.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.pages.dialog.xmlyDialog.XmBaseDialog;

public class LoadingDialog extends XmBaseDialog {

    private String mTitle;
    private boolean showIcon;
    private ProgressBar mProgressbar;
    private TextView mTvTitle;

    public LoadingDialog(@NonNull Context context) {
        super(context, R.style.host_share_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initUI();
        initView();
        apply();
    }

    /**
     * With a title, the text is shown and the spinner follows showIcon; e.g. "Saving" with
     * showIcon false shows only the text. Without a title the spinner is always shown and the
     * title view keeps its layout visibility.
     */
    private void apply() {
        if (!TextUtils.isEmpty(mTitle)) {
            mTvTitle.setText(mTitle);
            mTvTitle.setVisibility(View.VISIBLE);
            mProgressbar.setVisibility(showIcon ? View.VISIBLE : View.GONE);
        } else {
            mProgressbar.setVisibility(View.VISIBLE);
        }
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * Only consulted when a title is set; with no title the spinner shows regardless.
     */
    public void showIcon(boolean show) {
        this.showIcon = show;
    }

    private void initView() {

        mTvTitle = findViewById(R.id.tv_progress);
        mProgressbar = findViewById(R.id.pb_progress);

    }

    private void initUI() {
        setContentView(R.layout.hybrid_dialog_loading);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);

        setCanceledOnTouchOutside(false);

    }

}
