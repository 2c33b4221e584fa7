/*
 * Full-screen host for DebugFragment with a transparent, light-mode status bar; the fragment is
 * added to the content view on first creation only.
 */
package com.ximalaya.ting.android.mountains.pages.main.debug;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.ximalaya.ting.android.mountains.base.BaseActivity;
import com.ximalaya.ting.android.mountains.rn.modules.chart.NewBarChartView;
import com.ximalaya.ting.android.mountains.utils.StatusBarManager;

public class DebugNativeActivity extends BaseActivity {

    private NewBarChartView chart;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarManager.setTransparent(this);
        StatusBarManager.setLightMode(this);
        // On re-creation the fragment manager restores the fragment already added, so returning
        // here avoids a second copy.
        if (savedInstanceState != null) {
            return;
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(android.R.id.content, DebugFragment.newInstance(), "");
        // The commit is allowed even if the activity's state has already been saved.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
