/*
 * Operations a play-ball window exposes: show, dismiss, progress updates, a click handler, showing
 * state, teardown, and two string tag lists.
 */
package com.ximalaya.ting.android.mountains.widgets.window.playerball.interfaces;

import android.view.View;

import java.util.List;

public interface OnPlayBallListener {
    void show();
    void dismiss();
    void updateProgress(int progress);
    void playBallClick(View.OnClickListener listener);
    boolean isShowing();
    void destroy();
    List<String> getHideListTag();
    List<String> getDestroyListTag();
}
