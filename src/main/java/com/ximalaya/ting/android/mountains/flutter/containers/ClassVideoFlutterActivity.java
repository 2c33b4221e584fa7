/*
 * Full-screen, keep-screen-on Flutter page for video playback. On creation it pauses any playing
 * audio, registers the video player plugin if it is missing, and subscribes to network changes.
 * Each change is handed to the manager's toastNetChanged, and the subscription is dropped in
 * onDestroy.
 */
package com.ximalaya.ting.android.mountains.flutter.containers;

import android.os.Bundle;
import android.view.WindowManager;

import com.ximalaya.android.router.annotations.Route;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.flutter.XmFlutterActivity;
import com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview.Ijkplayer4flutterPlugin;
import com.ximalaya.ting.android.mountains.utils.NetWorkStatusManager;
import com.ximalaya.ting.android.mountains.utils.PlayTools;
import com.ximalaya.ting.android.mountains.utils.trace.PageTrace;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

/**
 * 课程试听视频
 * trace-code:
 * 开始上报 3821
 * 结束上报 3822
 */

@PageTrace(page = "videoPlayer", initId = "3821", exitId = "3822")
@Route(host = "videoPlayer")
public class ClassVideoFlutterActivity extends XmFlutterActivity implements NetWorkStatusManager.NetWorkStatusChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so background audio is paused before the Flutter view is
        // built.
        pauseMusicPlayer();
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置当前activity处于全屏模式
        //设置当前activity处于常亮模式
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Registers the video plugin only when hasPlugin reports its channel absent, so creating
        // the page again never registers it twice.
        if(!hasPlugin(Ijkplayer4flutterPlugin.CHANNEL)) {
        Ijkplayer4flutterPlugin.registerWith(getFlutterView().getPluginRegistry()
                    .registrarFor(Ijkplayer4flutterPlugin.CHANNEL));
        }

        // Paired with the removal in onDestroy, because the network manager is a shared singleton
        // that would otherwise keep a reference to this activity.
        NetWorkStatusManager.getInstance().addNetWorkStatusListener(this);
    }


    /**
     * 暂停手机媒体播放器音乐
     */
    private void pauseMusicPlayer() {
        //暂停播放器
        try {
            if(XmPlayerManager.getInstance(this).isPlaying()){
                XmPlayerManager.getInstance(this).pause();
                // Besides pausing the player, the play tools are told to stop, using the
                // application context.
                PlayTools.stop(MainApplication.getInstance());
            }
        } catch (Exception e) {
            // Failures are only printed, so a player problem does not stop the page from opening.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetWorkStatusManager.getInstance().removeNetWorkStatusListener(this);
    }

    @Override
    public void netChanged(NetWorkStatusManager.NetWorkModel currentModel) {
        NetWorkStatusManager.getInstance().toastNetChanged(currentModel);
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }
}
