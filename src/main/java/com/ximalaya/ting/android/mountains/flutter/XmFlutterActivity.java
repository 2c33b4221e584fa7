package com.ximalaya.ting.android.mountains.flutter;

import android.content.Context;
import android.os.Bundle;

import com.ximalaya.ting.android.mountains.flutter.base.FlutterProvider;
import com.ximalaya.ting.android.mountains.utils.StatusBarManager;
import com.ximalaya.ting.android.mountains.utils.trace.TraceUtils;

import io.flutter.app.FlutterActivity;
import io.flutter.view.FlutterView;

/**
 * Base of the Flutter screens. The view comes from FlutterProvider: its initial route is the
 * intent's qting:// url and the plug-ins are registered on it. A full-screen page draws under a
 * transparent status bar.
 */
public class XmFlutterActivity extends FlutterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isFullScreen()) {
            StatusBarManager.setTransparent(this);
        }
        super.onCreate(savedInstanceState);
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
    public FlutterView createFlutterView(Context context) {
        return FlutterProvider.viewProvider().createActivityView(context);
    }

    protected boolean isFullScreen() {
        return false;
    }
}
