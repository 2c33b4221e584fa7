/*
 * Flutter page reached through the router host albumCreatePage; it runs full screen and styles the
 * status bar as transparent in light mode.
 */
package com.ximalaya.ting.android.mountains.flutter;

import android.os.Bundle;

import com.ximalaya.android.router.annotations.Route;
import com.ximalaya.ting.android.mountains.utils.StatusBarManager;

@Route(host = "albumCreatePage")
public class AlbumCreatePageActivity extends XmFlutterActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Styling is applied before the base onCreate runs.
        StatusBarManager.setTransparent(this);
        StatusBarManager.setLightMode(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }
}
