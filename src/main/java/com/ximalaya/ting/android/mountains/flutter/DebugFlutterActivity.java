package com.ximalaya.ting.android.mountains.flutter;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ximalaya.android.router.annotations.Route;
import com.ximalaya.ting.android.mountains.utils.BaseUtil;
import com.ximalaya.ting.android.mountains.utils.StatusBarManager;

import io.flutter.view.FlutterNativeView;
import io.flutter.view.FlutterView;

@Route(host = "flutterTest")
public class DebugFlutterActivity extends XmFlutterActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar is made transparent with light mode before super.onCreate runs; keep this
        // order.
        StatusBarManager.setTransparent(this);
        StatusBarManager.setLightMode(this);
        super.onCreate(savedInstanceState);
        // The debug button sits on top of the flutter view; its menu works on this activity's view.
        DebugFlutterMenu menu = new DebugFlutterMenu(this);
        menu.setText("Debug");
        menu.setDebugFlutterActivity(this);
        int size = BaseUtil.dp2px(this, 56);
        addContentView(menu, new FrameLayout.LayoutParams(size, size, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    /**
     * An XMDebugFlutterView, set up as FlutterProvider.createActivityView sets up its view: the
     * intent data string as the initial route, when there is one, and the plug-ins registered.
     */
    @Override
    public FlutterView createFlutterView(Context context) {
        XMDebugFlutterView flutterView = new XMDebugFlutterView(context, null, new FlutterNativeView(context));
        if (getIntent().getData() != null) {
            flutterView.setInitialRoute(getIntent().getDataString());
        }
        FlutterPluginRegistrant.registerPlugins(flutterView.getPluginRegistry());
        return flutterView;
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }
}
