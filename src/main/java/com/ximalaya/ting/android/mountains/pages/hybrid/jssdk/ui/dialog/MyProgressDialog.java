/*
 * A ProgressDialog that swaps its window content for a custom layout on each show, filling title
 * and message from stored fields. Setters store values and also update the views once shown.
 * delayShow schedules show 500 ms later on the main looper, and a dismiss or cancel before then
 * sets a flag that makes the pending show do nothing. The title stays hidden until a non-empty
 * title is set.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ximalaya.qunfeng.R;

public class MyProgressDialog extends ProgressDialog {
    private String title;
    private String message;
    private boolean indeterminate = false;

    public MyProgressDialog(Context context) {
        super(context);
    }

    public MyProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setMessage(CharSequence message) {
        // Null is stored as "", so show treats it as no message.
        this.message = message == null ? "" : message.toString();
        if (layout != null){
            ((TextView) layout.findViewById(R.id.msg_tv)).setText(this.message);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Once a non-empty title is set the title stays visible; a later empty title does not hide
        // it again.
        if (!TextUtils.isEmpty(title)){
            mHideTitle = false;
        }
        this.title = title == null ? "" : title.toString();
        if (layout != null){
            ((TextView) layout.findViewById(R.id.title_tv)).setText(this.title);
        }
    }

    private View layout;

    @SuppressLint("NewApi")
    @Override
    public void show() {
        try {
            // The cancel listener marks the dialog dismissed so a pending delayed show does not
            // reopen it.
            setOnCancelListener(onCancelListener);
            // super.show runs first so the window exists before its content is replaced.
            super.show();

        layout = LayoutInflater.from(getContext()).inflate(
        		R.layout.framework_progress_dialog,null);

        getWindow().setContentView(layout);
        getWindow().setGravity(Gravity.CENTER);

        // With both title and message empty, the message view gets a fixed placeholder text
        // instead of staying blank.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)){
            layout.findViewById(R.id.title_tv).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.title_border).setVisibility(View.VISIBLE);
            ((TextView) layout.findViewById(R.id.title_tv)).setText(TextUtils.isEmpty(title)?"":title);
            ((TextView) layout.findViewById(R.id.msg_tv)).setText("加载中...");
        } else {
            layout.findViewById(R.id.title_tv).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.title_border).setVisibility(View.VISIBLE);
            ((TextView) layout.findViewById(R.id.title_tv)).setText(TextUtils.isEmpty(title)?"":title);
            ((TextView) layout.findViewById(R.id.msg_tv)).setText(message);
        }
        ((ProgressBar) layout.findViewById(R.id.host_progress_bar)).setIndeterminate(indeterminate);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Dims the content behind to half strength.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setDimAmount(0.5F);
        }
        // Overrides the visibility set above when no non-empty title was ever given.
        if (mHideTitle) {
            layout.findViewById(R.id.title_tv).setVisibility(View.GONE);
            layout.findViewById(R.id.title_border).setVisibility(View.GONE);
        }
        } catch (Exception e) {
            // Any failure while showing is only printed, so callers get no signal.
            e.printStackTrace();
        }
    }

    private Handler mHandler;
    private Runnable mRunnable;
    private boolean isDismiss = false;
    private boolean mHideTitle = true;
    public void delayShow() {
        // Locks on the class object, shared by every instance and by dismiss.
        synchronized (MyProgressDialog.class) {
            //如果之前的runnable还没执行，移除
            removeDelay();
            isDismiss = false;
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!isDismiss) {
                        MyProgressDialog.this.show();
                    }

                }
            };
            // The handler is always bound to the main looper, whatever thread calls.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mHandler = new Handler(Looper.getMainLooper());
            } else {
                mHandler = new Handler();
            }
            // If dismiss comes within these 500 ms, the runnable still fires but sees the flag and
            // skips show.
            mHandler.postDelayed(mRunnable, 500);
        }
    }

    /**
     * 移除分发
     */
    private void removeDelay() {
        // 移除等待队列
        if (mHandler != null && mRunnable != null) {
            // Drops a still-pending show from an earlier delayShow and clears both fields.
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
            mRunnable = null;
        }
    }

    @Override
    public void dismiss() {
        synchronized (MyProgressDialog.class) {
            // The flag is set before dismissing so a pending delayed show is skipped even if
            // super.dismiss throws.
            isDismiss = true;
            try {
                super.dismiss();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 不检测dialog的状态直接消失
     */
    public void dismissNoCheckIsShow(){
        // Same as dismiss, which already checks nothing about the showing state.
        dismiss();
    }

    private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            isDismiss = true;
        }

    };
}
