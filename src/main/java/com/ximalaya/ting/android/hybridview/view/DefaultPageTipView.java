/*
 * Shows a tip panel that switches among a loading indicator, a download progress block, a
 * direct-entry button and an error block, each added as a child of this vertical layout. The
 * constructor always adds the loading view, so later templates are placed relative to it: the
 * progress block at index 1 and the direct button at index 3 or at the end. Flags record which
 * templates exist, so the show methods build each one only once. currentState records the last
 * shown state, so hide dismisses the panel only for a matching or finished state.
 */
package com.ximalaya.ting.android.hybridview.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ximalaya.ting.android.hybridview.HybridEnv;
import com.ximalaya.ting.android.hybridview.R;

public class DefaultPageTipView extends LinearLayout {

    private static final String TAG = "srcomp";

    /**
     * Both buttons are looked up only inside the inflated error layout, so they stay null until
     * showError first runs.
     */
    private View tipBtn;// 重试按钮
    private View backBtn;// 左上角返回按钮
    private TextView  mTipTitleView;
    private TextView mTipSubTitleView;

    // 200: loading, 300: finished, 400: error
    private int currentState;

    private View mTipLoadingView; // 加载提示图标
    private View mErrorView; // 失败提示
    private AnimationDrawable loadingAnimation;
    private LinearLayout progressLayout;
    private TextView progressText, progressTotalText;
    private Button directBtn;

    /**
     * Reused for both progress strings; publishProcess empties it after each use so the text never
     * accumulates.
     */
    private StringBuilder stringBuilder;

    /**
     * baseShow, processShow and hasHistoryShow are set when the loading, progress and
     * direct-button templates are built; the show methods check them before adding a template.
     */
    private boolean baseShow, errorShow, processShow, hasHistoryShow;


    public DefaultPageTipView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);

        // A non-positive id skips the background and only logs a warning.
        int resId = R.color.component_background;
        if (resId > 0) {
            setBackgroundResource(resId);
        } else {
            errorWarning("component_background");
        }

        setOrientation(VERTICAL);
        // The flags still hold their default values here, so baseTemplate always runs and the
        // loading view becomes child 0.
        if (!baseShow) {
            baseTemplate();
        }
        currentState = 200;
    }

    /**
     * 显示正在加载界面
     */
    public void showLoading() {
        showLoading(0, "努力加载中…");
    }

    /**
     * 显示正在加载界面
     */
    public void showLoading(int msgId, String content) {
        if (!baseShow) {
            baseTemplate();
        }
        mTipLoadingView.setVisibility(View.VISIBLE);

        if (mErrorView != null)
            mErrorView.setVisibility(View.GONE);
        if (progressLayout != null)
            progressLayout.setVisibility(View.GONE);

        setVisibility(View.VISIBLE);

        currentState = 200;

    }

    /**
     * Builds the progress template on first use, then shows the loading view and the progress
     * block, and hides the retry and back buttons.
     */
    public void showProgressLoading() {
        currentState = 200;
        if (!processShow) {
            addTemplateToProcess();
        }

        if (mTipLoadingView != null) {
            mTipLoadingView.setVisibility(View.VISIBLE);
        }
        progressLayout.setVisibility(View.VISIBLE);
        if (tipBtn != null) {
            tipBtn.setVisibility(View.GONE);
        }

        if (backBtn != null) {
            backBtn.setVisibility(View.GONE);
        }


        setVisibility(View.VISIBLE);
    }


    /**
     * Builds the progress and direct-button templates if needed and hides the loading icon. The
     * listener is set on every call and replaces any earlier one.
     */
    public void showOldCompEntrance(View.OnClickListener onClickListener) {
        currentState = 200;
        if (!hasHistoryShow) {
            addTemplateToHasOldProcess();
        }

        if (mTipLoadingView != null) {
            mTipLoadingView.setVisibility(View.GONE);
        }

        directBtn.setVisibility(View.VISIBLE);
        directBtn.setOnClickListener(onClickListener);
        setVisibility(View.VISIBLE);
    }


    /**
     * Clamps the percent to 0..100 and shows the size in kilobytes using integer division. For
     * example, 150 and 2,560,000 bytes show 100% and 2500k; any size under 1024 bytes shows 0k.
     */
    public void publishProcess(int targetPercent, long totalSize) {
        showProgressLoading();
        if (targetPercent < 0) {
            targetPercent = 0;
        }

        if (targetPercent > 100) {
            targetPercent = 100;
        }

        stringBuilder.append("版本更新中,已更新").append(targetPercent).append("%,");
        String newStr = stringBuilder.toString();
        progressText.setText(newStr);
        // Deleting the whole built length empties the builder, so the size string starts fresh.
        stringBuilder.delete(0, newStr.length());

        newStr = stringBuilder.append("共").append(totalSize / 1024).append("k").toString();
        progressTotalText.setText(newStr);
        stringBuilder.delete(0, newStr.length());

    }

    /**
     * 显示提示界面
     *
     * @param tip 提示文字!
     */
    public void showError(String tip, OnClickListener onTipClickListener, OnClickListener onTitleClickListener,
            int code) {
        // The error layout is inflated and added once. Later calls only bring it to the front,
        // which in this LinearLayout also moves it to the last position.
        if (mErrorView == null) {
            mErrorView = LayoutInflater.from(getContext()).inflate(R.layout.component_tip_error, null);
            if (mErrorView == null)
                return;
            tipBtn = mErrorView.findViewById(R.id.btn_no_net);
            backBtn = mErrorView.findViewById(R.id.btn_go_back);
            mTipTitleView = mErrorView.findViewById(R.id.tv_error_msg);
            addView(mErrorView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        } else {
            mErrorView.bringToFront();
        }

        // initZero hides every template and resets the state before the error parts are shown
        // again.
        initZero();

        if (mTipTitleView != null) {
            // The message is shown only when HybridEnv reports debug and the tip is non-empty;
            // otherwise the title is hidden.
            if (HybridEnv.isDebug() && !TextUtils.isEmpty(tip)) {
                mTipTitleView.setVisibility(View.VISIBLE);
                mTipTitleView.setText(tip);
            } else {
                mTipTitleView.setVisibility(View.GONE);
            }
        }

        if (progressLayout != null)
            progressLayout.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);

        if (tipBtn != null) {
            if (onTipClickListener != null) {
                tipBtn.setVisibility(View.VISIBLE);
                tipBtn.setOnClickListener(onTipClickListener);
            } else {
                tipBtn.setVisibility(View.GONE);
            }
        }

        if (backBtn != null && onTitleClickListener != null) {
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(onTitleClickListener);
        }
        setVisibility(View.VISIBLE);

        currentState = 400;
    }

    /**
     * 隐藏当前状态的tip视图
     *
     * @param state
     */
    public void hide(int state) {
        // State 300 always hides the panel. Any other state hides it only if it matches the last
        // shown state, so hide(200) after showError leaves the error visible and just logs.
        if (state == currentState || state == 300) {
            setVisibility(View.GONE);
        } else {
            Log.d("tipViewstate", "tipState: " + state + " currentState:" + currentState);
        }

    }

    public void baseTemplate() {
        // add default views!
        baseShow = true;

        if (stringBuilder == null) {
            stringBuilder = new StringBuilder();
        }

        // Inflated without a parent, so the params given here decide its wrap-content size and
        // 18dp top margin.
        mTipLoadingView = LayoutInflater.from(getContext()).inflate(R.layout.component_tip_loading, null);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dpToPx(18), 0, 0);
        addView(mTipLoadingView, lp);

    }

    public void addTemplateToProcess() {
        if (!baseShow) {
            baseTemplate();
        }

        processShow = true;
        if (progressLayout == null) {
            progressLayout = new LinearLayout(getContext());
        }

        ViewGroup.LayoutParams processContainer = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        progressLayout.setLayoutParams(processContainer);
        progressLayout.setOrientation(LinearLayout.VERTICAL);
        progressLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        progressText = new TextView(getContext());
        progressText.setText("版本更新中,已更新0%,");
        progressText.setTextColor(Color.argb(255, 136, 136, 136));
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTitleDp());
        ViewGroup.LayoutParams processTextLayout = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        progressLayout.addView(progressText, processTextLayout);

        progressTotalText = new TextView(getContext());
        progressTotalText.setText("共0k");
        progressTotalText.setTextColor(Color.argb(255, 136, 136, 136));
        progressTotalText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTitleDp());
        LayoutParams processTotalTextLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        processTotalTextLayout.setMargins(0, dpToPx(6), 0, 0);
        progressLayout.addView(progressTotalText, processTotalTextLayout);

        LayoutParams processContainerLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        processContainerLayout.setMargins(0, dpToPx(10), 0, 0);

        // Inserting at index 1 needs at least one existing child; in that case the block is built
        // but not attached.
        if (getChildCount() == 0) {
            return; //这时候 addview 会crash
        }
        // Index 1 places the progress block directly under the loading view that baseTemplate
        // added first.
        addView(progressLayout, 1);

    }

    public void addTemplateToHasOldProcess() {
        if (!baseShow) {
            baseTemplate();
        }

        if (!processShow) {
            addTemplateToProcess();
        }
        hasHistoryShow = true;
        if (directBtn == null) {
            directBtn = new Button(getContext());
        }
        // Looked up by name through HybridEnv; a non-positive id only logs a warning and keeps the
        // button's default background.
        int resId = HybridEnv.getResource("component_tip_btn_selector", "drawable");
        if (resId > 0) {
            directBtn.setBackgroundResource(resId);
        } else {
            errorWarning("component_tip_btn_selector");
        }

        directBtn.setGravity(Gravity.CENTER);
        directBtn.setText("直接进入");
        directBtn.setTextColor(Color.argb(255, 255, 73, 120));
        directBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        LayoutParams directBtnLayout = new LayoutParams(dpToPx(144), dpToPx(36));
        directBtnLayout.setMargins(0, dpToPx(13), 0, 0);
        // Index 3 is capped at the child count, because addView throws for an index
        // above the child count.
        addView(directBtn, Math.min(3, getChildCount()), directBtnLayout);
    }

    /**
     * Resets to the loading state code and hides every child template without removing any;
     * callers then show the one they need.
     */
    public void initZero() {
        currentState = 200;

        if (directBtn != null) {
            directBtn.setVisibility(View.GONE);
        }

        if (mTipLoadingView != null)
            mTipLoadingView.setVisibility(View.GONE);

        if (mErrorView != null)
            mErrorView.setVisibility(View.GONE);

        if (progressLayout != null)
            progressLayout.setVisibility(GONE);

        if (stringBuilder == null) {
            stringBuilder = new StringBuilder();
        }
    }




    /**
     * Adds 0.5 before truncating to round to the nearest pixel. For example, 6dp at density 2.75
     * gives 16.5 + 0.5 = 17.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    private void errorWarning(String resourceName) {
        Log.w(TAG, resourceName + " can not found!!!");
    }

    /**
     * Maps a tip code to a drawable name and resolves it. Codes not listed use the default name. A
     * result of 1 or less, such as 0 for a missing resource, falls back to the default drawable's
     * id, which may itself be 0.
     */
    private int getResourceId(int type) {
        String resourceType = "drawable";
        String defaultResourceName = "component_tip_olddefault";
        String resourceName;
        int defaultId = HybridEnv.getResource(defaultResourceName, resourceType);
        switch (type) {
            // 断网
            case 9011:
                resourceName = "component_tip_error_net";
                break;
            // 空状况
            case 9012:
                resourceName = "component_tip_empty_ticket";
                break;
            case 9013:
                resourceName = "component_tip_empty_order";
                break;

            case 9015:
                resourceName = "component_tip_empty_default";
                break;

            default:
                resourceName = defaultResourceName;
                break;
        }

        int result = HybridEnv.getResource(resourceName, resourceType);
        if (result > 1) {
            return result;
        }

        return defaultId;

    }

    /**
     * Text size in dp shared by both progress lines.
     */
    private int getTitleDp() {
        return 16;
    }

}
