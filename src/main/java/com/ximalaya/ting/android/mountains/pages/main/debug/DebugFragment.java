/*
 * Debug screen that switches the app between the online and test environments and opens test pages
 * or tools. initView inflates the layout and keeps the radio group and URL field. onViewCreated
 * then checks the radio button for the current environment and wires every button to onClick.
 * onClick either builds an Intent, which is started at its end, or acts directly. A change of
 * environment in onCheckedChanged overwrites the saved login parameters and logs the user out.
 */
package com.ximalaya.ting.android.mountains.pages.main.debug;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.security.rp.RPSDK;
import com.ximalaya.android.router.Router;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.base.BaseFragment;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.common.LoginParam;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.utils.LoginParamsHelper;
import com.ximalaya.ting.android.mountains.widgets.window.playerball.PlayerBallView;
import com.ximalaya.ting.android.xmtrace.XMTraceApi;

import java.lang.reflect.Method;

public class DebugFragment extends BaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Radio group whose checked button reflects Environment's current code.
     */
    private RadioGroup envSelect;
    /**
     * Free-text address read only when the hybrid button is pressed.
     */
    private EditText urlText;


    public static DebugFragment newInstance() {
        return new DebugFragment();
    }

    @Override
    protected View initView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_debug, container, false);
        envSelect = view.findViewById(R.id.env_select);
        urlText = view.findViewById(R.id.hybrid_url);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any code other than ENV_ONLINE is shown as the test option.
        if (Environment.getEnvCode() == Environment.ENV_ONLINE) {

            envSelect.check(R.id.env_online);
        } else {
            envSelect.check(R.id.env_test);
        }
        // The listener is attached only after the initial check, so showing the stored environment
        // does not fire onCheckedChanged and log the user out.
        envSelect.setOnCheckedChangeListener(this);
        view.findViewById(R.id.to_rn_debug).setOnClickListener(this);
        view.findViewById(R.id.to_hybrid).setOnClickListener(this);
        view.findViewById(R.id.to_flutter_debug).setOnClickListener(this);
        view.findViewById(R.id.to_playball).setOnClickListener(this);
        view.findViewById(R.id.to_player).setOnClickListener(this);
        view.findViewById(R.id.to_trace).setOnClickListener(this);
        view.findViewById(R.id.to_native_debug).setOnClickListener(this);
        view.findViewById(R.id.to_log).setOnClickListener(this);
        view.findViewById(R.id.to_face_sdk).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Branches that act directly leave this null, so nothing is started at the end.
        Intent intent = null;
        if (v.getId() == R.id.to_rn_debug) {
            intent = Router.createIntent("rntest");
        } else if (v.getId() == R.id.to_flutter_debug) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("qting://open?msg_type=14&bundle=flutterTest"));
        } else if (v.getId() == R.id.to_native_debug) {
            intent = new Intent(getActivity(), DebugNativeActivity.class);
        } else if (v.getId() == R.id.to_hybrid) {
            String url = urlText.getText().toString();
            // An empty field does nothing.
            if (TextUtils.isEmpty(url)) {
                return;
            }
            if (url.startsWith("qting://")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else {
                String actionUrl = url;
                if (!actionUrl.startsWith("http")) {
                    actionUrl = "http://" + actionUrl;
                }
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("qting://open?msg_type=13&url=" + Uri.encode(actionUrl)));
            }
        } else if (v.getId() == R.id.to_playball) {
            // Toggles the floating player ball: shown if hidden, destroyed if showing.
            if (!PlayerBallView.getInstance(getActivity()).isShowing()) {
                PlayerBallView.getInstance(getActivity()).show();
            } else {
                PlayerBallView.getInstance(getActivity()).destroy();
            }
        } else if (v.getId() == R.id.to_player) {
            intent = Router.createIntent("trackPlayer");
        } else if (v.getId() == R.id.to_trace) {
            XMTraceApi.getInstance().showDebugMenuDialog(getActivity());
        } else if (v.getId() == R.id.to_log) {
            try {
                // The log monitor is reached by reflection: a static getInstance(Activity) is
                // looked up by class name and invoked with a null receiver. A missing class or
                // failed call lands in the catch, and the log monitor is not started.
                Method getInstance = Class.forName("com.ximalaya.android.loglibrary.core.UILoggerCore").getMethod("getInstance", Activity.class);
                getInstance.setAccessible(true);
                Object uiLoggerCore = getInstance.invoke(null, getActivity());
                // getDeclaredMethod searches only the runtime class itself, including non-public
                // methods, which setAccessible then allows calling.
                Method startMonitor = uiLoggerCore.getClass().getDeclaredMethod("start");
                startMonitor.setAccessible(true);
                startMonitor.invoke(uiLoggerCore);
            } catch (Exception e) {
                Log.e("err:", e.getMessage());
            }
        } else if (v.getId() == R.id.to_face_sdk) {
            RPSDK.start("1111", getContext(), new RPSDK.RPCompletedListener() {
                @Override
                public void onAuditResult(RPSDK.AUDIT audit, String s) {
                    // The toast shows the audit result's string form.
                    Toast.makeText(getContext(), audit + "", Toast.LENGTH_SHORT).show();

                    if(audit == RPSDK.AUDIT.AUDIT_PASS){

                    }else if(audit == RPSDK.AUDIT.AUDIT_FAIL){

                    }else if(audit == RPSDK.AUDIT.AUDIT_NOT){

                    }
                }
            });
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than env_online selects the test environment.
        if (checkedId == R.id.env_online) {
            Environment.setEnvCode(Environment.ENV_ONLINE);
        } else {
            Environment.setEnvCode(Environment.ENV_TEST);
        }
        // A newly constructed LoginParam overwrites the stored login data before logout through
        // the account service, so the next sign-in runs against the chosen environment.
        LoginParamsHelper.saveLoginParams(getActivity(), new LoginParam());
        ((IAccountService) ServiceManager.getInstance().getService("account"))
                .toLogout();
    }
}
