/*
 * Hosts the login screen. One button leaves for a home destination and the other starts
 * authorization through the presenter, which calls back into the view methods to show a toast and
 * navigate. onCreate builds the UI and then creates LoginPresenter with a fresh LoginModel. The
 * presenter reference is assigned only through setPresenter, so clicks and activity results depend
 * on that assignment having happened. Outcome callbacks post their UI work to the main thread.
 * goHome picks its destination from the launching intent's "host" extra and falls back to "main".
 */
package com.ximalaya.ting.android.mountains.pages.login;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.meituan.android.walle.ChannelInfo;
import com.meituan.android.walle.WalleChannelReader;
import com.ximalaya.android.router.Router;
import com.ximalaya.android.router.annotations.Route;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.base.BaseActivity;
import com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview.utils.Utils;
import com.ximalaya.ting.android.mountains.utils.HandleManager;
import com.ximalaya.ting.android.mountains.utils.LoginParamsHelper;
import com.ximalaya.ting.android.mountains.utils.QFSharedPreferencesUtil;
import com.ximalaya.ting.android.mountains.utils.trace.PageTrace;
import com.ximalaya.ting.android.mountains.utils.trace.TraceUtils;
import com.ximalaya.ting.android.mountains.widgets.CustomToast;
import com.ximalaya.ting.android.mountains.widgets.dialogs.CommonDialog;

@PageTrace(page = "login", initId = "3539", exitId = "3540")
@Route(host = "login")
public class LoginActivity extends BaseActivity implements View.OnClickListener, ILoginTask.ILoginView {

    private TextView loginView;
    private ILoginTask.ILoginPresenter mPresenter;
    private FrameLayout closeView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initUI();
        // The new presenter is not kept here. If the user is already logged in, its constructor
        // calls goHome straight away, which starts the home destination while this screen stays
        // open.
        new LoginPresenter(this, new LoginModel());

    }

    /**
     * 友好提示用户
     */
    private void initHuaWeiPermission() {
        try {
            boolean show = QFSharedPreferencesUtil.getInstance().getBoolean("huawei_permission_show",true);
            String channel = "";
            try {
               ChannelInfo channelInfo = WalleChannelReader.getChannelInfo(this);
               if (channelInfo != null) {
                   channel = channelInfo.getChannel();
               }
            }catch (Exception e){
                e.printStackTrace();
            }

            if(!TextUtils.equals("huawei",channel)){ //非华为渠道直接拦截
               return;
            }
            if(show){
                final CommonDialog dialog = new CommonDialog(this);
                dialog.setTitle("欢迎来到示例主播版")
                        .setMsg(Utils.huaWeiPermissionStr)
                        .setContentTextStyle(14,0)
                        .setNegativeTextColor(Color.GRAY)
                        .setCancelable(false)
                        .setPositiveButton("我知道了", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                QFSharedPreferencesUtil.getInstance().saveBoolean("huawei_permission_show",false);
                                dialog.dismiss();
                            }
                        }).setNegativeButton("查看协议", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String url = "https://www.audio-platform.example/passport/register_rule";
                                goPage("qting://open?msg_type=13&url=" + url,null);
                            }
                        }).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void initUI(){
        loginView = findViewById(R.id.to_login);
        loginView.setOnClickListener(this);
        closeView = findViewById(R.id.close);
        closeView.setOnClickListener(this);
    }

    /**
     * Opens a URL as an ACTION_VIEW intent with optional extras; an empty URL does nothing. When
     * called off the main thread, the start is posted to the UI thread. Failures while building or
     * starting the intent on the calling thread are only printed, but a posted start runs outside
     * this try.
     */
    public void goPage(String url,Bundle bundle){
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            if(HandleManager.isMainThread()){
                startActivity(intent);
            }else{
                HandleManager.postOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent);
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Close goes home and then finishes. The login button records a click trace and hands the app
     * key and redirect URL from LoginParamsHelper to the presenter, so mPresenter must already be
     * set.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.close){
            goHome();
            finish();
        }else if(id == R.id.to_login){
            TraceUtils.click("3667",null,"login");
            mPresenter.toLogin(this, LoginParamsHelper.getAppKey(getApplicationContext()), LoginParamsHelper.getRedirectUrl(getApplicationContext()));

        }
    }

    /**
     * Posted so the toast, navigation and finish run on the UI thread whichever thread the auth
     * callback arrives on. goHome starts the next screen before finish closes this one.
     */
    @Override
    public void onLoginSuccess() {
        HandleManager.postOnUIThread(new Runnable() {
            @Override
            public void run() {
                CustomToast.showSuccToast(getString(R.string.login_success),Toast.LENGTH_SHORT);
                goHome();
                finish();
            }
        });

    }

    /**
     * Only a generic failure toast is shown; the code and message passed in are not displayed.
     */
    @Override
    public void showError(int code, String message) {
        HandleManager.postOnUIThread(new Runnable() {
            @Override
            public void run() {
                CustomToast.showErrorToast(getString(R.string.login_fail),Toast.LENGTH_SHORT);

            }
        });
    }

    @Override
    public void showError(int code, int type, String message, View.OnClickListener listener) {

    }

    /**
     * Shows a neutral toast, and the screen stays open.
     */
    @Override
    public void showCancel() {
        HandleManager.postOnUIThread(new Runnable() {
            @Override
            public void run() {
                CustomToast.showNormalToast(getString(R.string.login_cancel),Toast.LENGTH_SHORT);

            }
        });
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void hideError() {

    }

    /**
     * Routes to the router host named by the launching intent's "host" extra; for example, a
     * "host" of "profile" opens Router.createIntent("profile"). A missing intent, a missing or
     * empty extra, or an exception while creating or starting that route all fall back to "main".
     */
    @Override
    public void goHome() {
        if(getIntent() == null || TextUtils.isEmpty(getIntent().getStringExtra("host")) ) {
            startActivity(Router.createIntent("main"));
        }else{
            try {
                startActivity(Router.createIntent(getIntent().getStringExtra("host")));

            }catch (Exception e){
                startActivity(Router.createIntent("main"));
            }
        }
    }

    /**
     * Back always opens "main" through the router and finishes this screen, whatever host the
     * launching intent named.
     */
    @Override
    protected boolean interceptBackPressed() {
        Router.open(this,"main");
        finish();
        return false;
    }

    /**
     * The SSO flow needs this forwarding: the presenter passes the result to the model, which
     * feeds results carrying the SSO request code to the handler it created in login.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPresenter.onActicityResult(requestCode, resultCode, data);
    }

    /**
     * This is the only place mPresenter is assigned. onClick and onActivityResult dereference it
     * without a null check.
     */
    @Override
    public void setPresenter(ILoginTask.ILoginPresenter presenter) {
        this.mPresenter = presenter;
    }

}
