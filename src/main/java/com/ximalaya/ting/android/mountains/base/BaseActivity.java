package com.ximalaya.ting.android.mountains.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ximalaya.android.router.api.RouterCore;
import com.ximalaya.ting.android.mountains.utils.trace.TraceUtils;

import java.util.List;

/**
 * Activity base: outgoing qting:// intents are resolved through the route table, and back is
 * offered to the current fragment first.
 */
public class BaseActivity extends FragmentActivity implements BaseFragment.IOnFinishClickListener {

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        Intent routed = RouterCore.getInstance().route(this, intent);
        // A null from an interceptor blocks the start.
        if (routed != null) {
            super.startActivityForResult(routed, requestCode, options);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TraceUtils.tracePageView(getClass());
    }

    @Override
    protected void onPause() {
        super.onPause();
        TraceUtils.tracePageExit(getClass());
    }

    @Override
    public void onBackPressed() {
        if (!interceptBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * @return true when back has been handled and the activity must not go back itself.
     */
    protected boolean interceptBackPressed() {
        Fragment fragment = getCurrentFragment();
        return fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed();
    }

    /**
     * The fragment that is showing: the last added one that is visible.
     */
    protected Fragment getCurrentFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    @Override
    public void onFinishClick(Fragment fragment) {
        finish();
    }
}
