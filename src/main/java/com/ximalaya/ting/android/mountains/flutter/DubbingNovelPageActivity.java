/*
 * Full-screen Flutter page reached through the route host dubbingNovelPage. Before super.onCreate
 * it calls StatusBarManager.setTransparent and setLightMode. Afterwards it pauses any audio
 * playing in XmPlayerManager and calls PlayTools.stop.
 */
package com.ximalaya.ting.android.mountains.flutter;

import android.os.Bundle;

import com.ximalaya.android.router.annotations.Route;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.utils.PlayTools;
import com.ximalaya.ting.android.mountains.utils.StatusBarManager;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

@Route(host = "dubbingNovelPage")
public class DubbingNovelPageActivity extends XmFlutterActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarManager.setTransparent(this);
        StatusBarManager.setLightMode(this);
        super.onCreate(savedInstanceState);
        pauseMusicPlayer();
    }

    private void pauseMusicPlayer() {
        // Exceptions from the player are printed and swallowed, so opening the page does not fail.
        try {
            XmPlayerManager mPlayerManager = XmPlayerManager.getInstance(this);
            if (mPlayerManager.isPlaying()) {
                mPlayerManager.pause();
                PlayTools.stop(MainApplication.getInstance());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }
}
