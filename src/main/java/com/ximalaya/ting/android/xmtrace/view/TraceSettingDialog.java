/*
 * A full-screen debug dialog for the trace library that toggles two debug flags, picks one of
 * three upload server environments and clears cached data. Each control reads its starting state
 * from the XMTraceApi singleton and writes changes straight back to it. The fragment lifecycle
 * sets the order: onCreateDialog builds a titleless dialog, onCreateView inflates the layout,
 * onViewCreated wires the controls, and onActivityCreated stretches the window.
 */
package com.ximalaya.ting.android.xmtrace.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ximalaya.ting.android.xmtrace.R;
import com.ximalaya.ting.android.xmtrace.TraceConfig;
import com.ximalaya.ting.android.xmtrace.XMTraceApi;

/**
 * 打点数据上报辅助调试弹窗
 */
public class TraceSettingDialog extends DialogFragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so its root layout params are not applied;
        // the window sizing in onActivityCreated decides the final size.
        return inflater.inflate(R.layout.trace_debug_menu_dialog, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUi(view);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.trace_dialog_style);
        // Removing the title must happen before content is set, which the fragment does later when
        // it attaches its view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        // If the window is null, sizing is skipped and the style's default size stays.
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Zero decor padding plus MATCH_PARENT on both axes makes the dialog cover the screen
            // instead of the style's inset size.
            window.getDecorView().setPadding(0, 0, 0, 0);
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
    }

    private void initUi(View rootView) {
        CheckBox switchDebug = rootView.findViewById(R.id.trace_switch_ksh_trace_debug);
        // The box is checked before its listener is attached, so setting the starting state does
        // not write the same value back to XMTraceApi.
        switchDebug.setChecked(XMTraceApi.getInstance().isDevDebug());
        switchDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                XMTraceApi.getInstance().setDevDebug(isChecked);
            }
        });

        CheckBox switchDataDebug = rootView.findViewById(R.id.trace_switch_ksh_trace_data_debug);
        switchDataDebug.setChecked(XMTraceApi.getInstance().isUploadDebug());
        switchDataDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                XMTraceApi.getInstance().setUploadDebug(isChecked);
            }
        });

        RadioGroup rgServerType = rootView.findViewById(R.id.trace_choose_trace_environment);
        RadioButton radioOnline = rootView.findViewById(R.id.trace_trace_release);
        RadioButton radioDebug = rootView.findViewById(R.id.trace_trace_debug);
        RadioButton radioUat = rootView.findViewById(R.id.trace_trace_uat);
        // If the stored type matches none of the three constants, no radio button starts checked.
        int serverType = XMTraceApi.getInstance().getSerVerType();
        if (serverType == TraceConfig.SERVICE_RELEASE) {
            radioOnline.setChecked(true);
        } else if (serverType == TraceConfig.SERVICE_DEBUG) {
            radioDebug.setChecked(true);
        } else if (serverType == TraceConfig.SERVICE_UAT) {
            radioUat.setChecked(true);
        }

        // Each button has its own listener. A change also fires for the button being unchecked, so
        // the isChecked guard makes switchService run once, for the newly chosen environment.
        // Because the listeners are attached after the initial check, opening the dialog triggers
        // no switch.
        radioOnline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    XMTraceApi.getInstance().switchService(TraceConfig.SERVICE_RELEASE);
                }
            }
        });
        radioDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    XMTraceApi.getInstance().switchService(TraceConfig.SERVICE_DEBUG);
                }
            }
        });
        radioUat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    XMTraceApi.getInstance().switchService(TraceConfig.SERVICE_UAT);
                }
            }
        });
        rootView.findViewById(R.id.trace_tv_trace_clear_cache).setOnClickListener(this);
        rootView.findViewById(R.id.trace_tv_close_dialog).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clearing the cache also closes the dialog. dismissAllowingStateLoss avoids the exception
        // that dismiss throws once state is saved.
        if (v.getId() == R.id.trace_tv_trace_clear_cache) {
            XMTraceApi.getInstance().clearCache(getActivity());
            dismissAllowingStateLoss();
        } else if (v.getId() == R.id.trace_tv_close_dialog) {
            dismissAllowingStateLoss();
        }
    }
}
