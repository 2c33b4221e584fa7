/*
 * Full-screen Flutter page reached through the route host distributeAlbumForAudioPage. Before
 * super.onCreate it keeps the screen on and calls StatusBarManager.setTransparent and
 * setLightMode. After super.onCreate it pauses any audio playing in XmPlayerManager and calls
 * PlayTools.stop.
 */
package com.ximalaya.ting.android.mountains.flutter;

import android.os.Bundle;
import android.view.WindowManager;

import com.ximalaya.android.router.annotations.Route;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.utils.PlayTools;
import com.ximalaya.ting.android.mountains.utils.StatusBarManager;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

@Route(host = "distributeAlbumForAudioPage")
public class DistributeAlbumForAudioActivity extends XmFlutterActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        StatusBarManager.setTransparent(this);
        StatusBarManager.setLightMode(this);
        // Window flags and status bar calls run before super builds the page.
        super.onCreate(savedInstanceState);
        pauseMusicPlayer();
    }

    private void pauseMusicPlayer() {
        // Any exception from the player is printed and swallowed, so the page still opens.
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
