/*
 * A trampoline entry activity that forwards an incoming deep link and then always finishes itself.
 * If the application is initialised, routerToTarget re-sends qting-scheme intents without a
 * component so the system resolves their real target. Otherwise, or if anything throws, it starts
 * the splash route instead.
 */
package com.ximalaya.ting.android.mountains.pages.router;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.ximalaya.android.router.Router;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.base.BaseActivity;

public class RouterActivity extends BaseActivity {

    private static final String FROM_ROUTER = "__router";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (MainApplication.getInstance().isInit()) {
                routerToTarget();
            } else {
                startActivity(Router.createIntent("splash"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            startActivity(Router.createIntent("splash"));
        }
        finish();
    }

    private void routerToTarget() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // Intents that were already forwarded carry this extra, so an intent that resolves back to
        // this activity is not sent out again in a loop.
        if (intent.getBooleanExtra(FROM_ROUTER, false)) {
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        // URIs with any other scheme are dropped, and the activity still finishes with nothing
        // started.
        if ("qting".equals(uri.getScheme())) {
            // Re-dispatch the intent implicitly, marked so it is not routed again
            intent.setComponent(null);
            intent.putExtra(FROM_ROUTER, true);
            startActivity(intent);
        }
    }
}
