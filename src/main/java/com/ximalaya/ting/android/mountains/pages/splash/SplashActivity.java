/*
 * Starting screen. onCreate builds the presenter and asks it for the three permissions, and the
 * presenter's results come back through the view methods, which open main or login or show the
 * retry dialog. Each navigation runs on the UI thread and then finishes this activity, so back
 * does not return to it.
 */
package com.ximalaya.ting.android.mountains.pages.splash;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ximalaya.android.router.Router;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.base.BaseActivity;

/**
 * Launcher: asks the permissions, initialises the platform, then opens main or login.
 */
public class SplashActivity extends BaseActivity implements ISplashTask.ISplashView {

    /**
     * Requested on start, and again from the retry dialog's button.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private ISplashTask.ISplashPresenter mPresenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        new SplashPresenter(this, new SplashModel());
        // mPresenter is assigned only in setPresenter, so it must already be set when
        // SplashPresenter has been built, before this call.
        mPresenter.requestPermission(this, PERMISSIONS);
    }

    @Override
    public void setPresenter(ISplashTask.ISplashPresenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the system's grant results on unchanged; the presenter decides what follows.
        mPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Opens main, handing on the audio shared with the app before it was initialised.
     */
    @Override
    public void goHome() {
        // Runs through runOnUiThread, so the presenter may call it from any thread.
        runOnUiThread(() -> {
            Intent intent = Router.createIntent("main");
            Bundle extras = getIntent().getExtras();
            // The audio uri is copied only when the flag is true; otherwise main opens with none
            // of these extras.
            if (extras != null && extras.getBoolean("have_local_audio_data", false)) {
                intent.putExtra("have_local_audio_data", true);
                intent.putExtra("CACHE_local_audio_data", (Uri) extras.getParcelable("CACHE_local_audio_data"));
            }
            startActivity(intent);
            finish();
        });
    }

    @Override
    public void goLogin() {
        runOnUiThread(() -> {
            startActivity(Router.createIntent("login"));
            finish();
        });
    }

    @Override
    public void toastError(String errMsg) {
        runOnUiThread(() -> Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show());
    }

    @Override
    public void toFlutter() {
        goHome();
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void showError(int errorId, int errorCode, String errorMsg, View.OnClickListener onClickListener) {

    }

    @Override
    public void hideError() {

    }

    @Override
    public void showPermissionTipDialog() {
        // Not cancelable, so back or a tap outside can't dismiss it; the user either asks again or
        // leaves the splash.
        new AlertDialog.Builder(this)
                .setMessage(R.string.permission_tip)
                .setCancelable(false)
                .setPositiveButton(R.string.permission_retry, (dialog, which) -> mPresenter.requestPermission(this, PERMISSIONS))
                .setNegativeButton(R.string.permission_exit, (dialog, which) -> finish())
                .show();
    }
}
