/*
 * Hosts a React Native screen in developer mode and overlays a draggable settings button that
 * opens the developer options dialog. It watches the default shared preferences: a host change
 * sets needReload, a module-name change sets needRestart, and onResume acts on these flags when
 * the user comes back. The overlay is added in onCreate, removed in onStop and re-added in
 * onResume, with settingShowing keeping each add paired with a remove. The component to run comes
 * from the launching intent, or from a stored preference when the intent has none.
 */
package com.ximalaya.reactnative.debug;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView.ScaleType;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.ximalaya.reactnative.R;
import com.ximalaya.reactnative.ReactNativeEnvironment;
import com.ximalaya.reactnative.utils.Logger2;

import javax.annotation.Nullable;

/**
 * 调试专用的Activity
 */
public class DebugRNActivity extends ReactActivity {

    private SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(ReactNativeEnvironment.getApplication());
    private boolean needReload;
    private boolean needRestart;
    private DragView settingView;
    private WindowManager mWindowManager;
    private LayoutParams mLayoutParams;
    private boolean settingShowing;

    /**
     * Held in a field so the registered listener stays reachable while the activity lives; keys
     * other than the three below are ignored.
     */
    private OnSharedPreferenceChangeListener listener = new OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Logger2.log("---onSharedPreferenceChanged---" + key);
            if (key.equals("debug_http_host")) {
                needReload = true;
            } else if (key.equals("debug_module_name") || key.equals("debug_http_module_name")) {
                needRestart = true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
        mWindowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        mLayoutParams = new LayoutParams();
        // A phone-type overlay window that never takes focus and lets touches outside it reach the
        // activity beneath.
        mLayoutParams.type = LayoutParams.TYPE_PHONE;
        mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // width and height are read before getMetrics refreshes dm, so they hold the resources'
        // display metrics.
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        // With left-top gravity, the button's starting offset is the full display width and height
        // in pixels, which places it toward the bottom-right corner.
        mLayoutParams.x = width;
        mLayoutParams.y = height;
        mLayoutParams.width = 160;
        mLayoutParams.height = 160;
        // DragView receives this same LayoutParams object, so drags change these coordinates and a
        // re-add in onResume reuses the last dragged position.
        settingView = new DragView(this, mLayoutParams);
        settingView.setBackground(this.getResources().getDrawable(R.drawable.xm_rn_background_debug_settings));
        settingView.setImageResource(android.R.drawable.ic_menu_preferences);
        settingView.setScaleType(ScaleType.FIT_XY);
        mWindowManager.addView(settingView, mLayoutParams);
        // DragView keeps this listener itself and calls it only for taps that move less than the
        // touch slop.
        settingView.setOnClickListener(new DebugRNActivity$2(this));
        settingShowing = true;
    }

    /**
     * Called by the settings button's click handler, which cannot reach the
     * protected instance manager itself.
     */
    void onSettingsClick() {
        getReactInstanceManager().getDevSupportManager().showDevOptionsDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A restart takes priority: the activity finishes and relaunches a fresh instance whose
        // flags start false, and the return skips re-adding the overlay.
        if (needRestart) {
            needRestart = false;
            finish();
            startActivity(new Intent(this, this.getClass()));
            return;
        } else if (needReload) {
            needReload = false;
            // Reloads the JS bundle in place, for example after debug_http_host changed while the
            // options screen was open.
            getReactInstanceManager().getDevSupportManager().handleReloadJS();
        }
        // Prevents adding the overlay twice when onStop did not run between two resumes.
        if (!settingShowing) {
            mWindowManager.addView(settingView, mLayoutParams);
            settingShowing = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // removeViewImmediate detaches the view synchronously, so it can be added again on the
        // next resume.
        if (settingShowing) {
            settingShowing = false;
            mWindowManager.removeViewImmediate(settingView);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super so that no preference change reaches a destroyed activity.
        mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
        super.onDestroy();
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        // Passes the name resolved below, so the delegate builds its own developer-mode host for
        // that component.
        return new DebugRNActivityDelegate(this, getMainComponentName());
    }

    @Nullable
    @Override
    protected String getMainComponentName() {
        String module = null;
        Intent intent = getIntent();
        if (intent != null) {
            module = intent.getStringExtra("bundle");
            // An empty extra counts as absent. For example, an intent with bundle="" and a stored
            // debug_module_name of "demo" yields "demo"; with nothing stored it yields "test".
            if (TextUtils.isEmpty(module)) {
                module = null;
            }
        }
        if (module == null) {
            module = mPreferences.getString("debug_module_name", "test");
        }
        return module;
    }
}
