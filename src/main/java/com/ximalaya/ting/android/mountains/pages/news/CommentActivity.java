/*
 * Shows the comment list page, reached through the router host "commentListPage", as a full-screen
 * Flutter activity.
 */
package com.ximalaya.ting.android.mountains.pages.news;

import android.os.Bundle;

import com.ximalaya.android.router.annotations.Route;
import com.ximalaya.ting.android.mountains.flutter.XmFlutterActivity;
import com.ximalaya.ting.android.mountains.utils.StatusBarManager;

@Route(host = "commentListPage")
public class CommentActivity extends XmFlutterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar is set to transparent with light mode before super.onCreate runs, so the
        // base activity builds its content with this styling already applied.
        StatusBarManager.setTransparent(this);
        StatusBarManager.setLightMode(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }
}
