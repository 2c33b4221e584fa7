/*
 * Hosts pages as fragments inside one activity. Each incoming or outgoing Intent is offered to an
 * IFragmentFactory; when it returns a FragmentHolder, the fragment replaces the content view and
 * is pushed onto the back stack under the holder's tag. Outgoing starts first copy URI query
 * parameters into string extras. Intents the factory rejects, and app-details settings intents,
 * launch normally. Back presses pop fragments until one remains, then close the activity. A
 * permission result goes once to the callback set through setPermission.
 */
package com.ximalaya.ting.android.mountains.pages.container;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ximalaya.android.router.annotations.Route;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.base.BaseActivity;
import com.ximalaya.ting.android.mountains.pages.container.impl.FragmentFactory;
import com.ximalaya.ting.android.mountains.utils.PermissionManager;

import java.util.Set;

/**
 * RN Activity
 */
@Route(host = {"rn", "web"})
public class ContainerActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener, PermissionManager.ISetRequestPermissionCallBack {

    // Holds a one-shot callback. It is cleared after delivering a single permission result.
    private PermissionManager.IPermissionsResult mIPermissionsResult;

    private FragmentManager mFragmentManager;

    private IFragmentFactory mFragmentFactory;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rn);
        mFragmentManager = getSupportFragmentManager();
        mFragmentManager.addOnBackStackChangedListener(this);
        mFragmentFactory = new FragmentFactory();
        // An initial intent that no factory can turn into a fragment leaves an empty activity, so
        // the activity closes.
        if (!handleIntent(getIntent())) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The result is ignored here: an unhandled new intent leaves the current stack as it is.
        handleIntent(intent);
    }

    @Override
    protected boolean interceptBackPressed() {
        boolean hasIntercepted = super.interceptBackPressed();
        if (!hasIntercepted) {
            // Popping the last fragment would leave a blank screen, so the activity finishes
            // instead.
            if (mFragmentManager.getBackStackEntryCount() <= 1) {
                //显示栈只剩一个Fragment,那么销毁整个Activity
                finish();
                hasIntercepted = true;
            }
        }
        return hasIntercepted;
    }

    @Override
    protected Fragment getCurrentFragment() {
        return mFragmentManager.findFragmentById(android.R.id.content);
    }

    @Override
    protected void onDestroy() {
        mFragmentManager.removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void onBackStackChanged() {
        Log.e("111", "---onBackStackChanged---" + mFragmentManager.findFragmentById(android.R.id.content));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the fragment that currently occupies the content container.
        getCurrentFragment().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (null != mIPermissionsResult) {
            mIPermissionsResult.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
            // Cleared after use, so a later result does not reach a stale callback.
            mIPermissionsResult = null;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void setPermission(PermissionManager.IPermissionsResult iPermissionsResult) {
        this.mIPermissionsResult = iPermissionsResult;
    }

    @Override
    public void startActivity(Intent intent) {
        // Intents that open app-details settings skip the factory and always launch as real
        // activities.
        if (TextUtils.isEmpty(intent.getAction())
                || !intent.getAction().equals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)) {

            //hook Intent
            parseIntent(intent);

            // When the factory accepts the intent it is shown as a fragment here, and no new
            // activity starts.
            if (handleIntent(intent)) {
                return;
            }
        }

        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (TextUtils.isEmpty(intent.getAction())
                || !intent.getAction().equals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)) {
            //hook Intent
            parseIntent(intent);

            if (handleIntent(intent)) {
                return;
            }
        }

        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        if (TextUtils.isEmpty(intent.getAction())
                || !intent.getAction().equals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)) {
            //hook Intent
            parseIntent(intent);

            if (handleIntent(intent)) {
                return;
            }
        }

        super.startActivityForResult(intent, requestCode, options);
    }

    /**
     * 把uri中的查询参数塞给Intent的extras
     */
    private void parseIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            Set<String> parmKeys = uri.getQueryParameterNames();
            if (parmKeys != null && parmKeys.size() > 0) {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    extras = new Bundle();
                }
                for (String key : parmKeys) {
                    extras.putString(key, uri.getQueryParameter(key));
                }
                intent.putExtras(extras);
            }
        }
    }

    /**
     * 定制化Fragment启动规则
     */
    private boolean handleIntent(Intent intent) {

        // A null holder means the factory does not handle this intent.
        FragmentHolder holder = mFragmentFactory.createFragment(intent);
        if (holder == null) {
            return false;
        }

        FragmentTransaction ft = mFragmentManager.beginTransaction();
        // The fragment slides in from the right on entry and slides out to the right when popped.
        ft.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
        ft.replace(android.R.id.content, holder.getFragment());
        // Uses the holder's tag as the back-stack entry name.
        ft.addToBackStack(holder.getTag());
        // Allows the commit to go through after state is saved, e.g. when called from onNewIntent;
        // the change may be lost if the activity is then recreated.
        ft.commitAllowingStateLoss();
        return true;
    }


}
