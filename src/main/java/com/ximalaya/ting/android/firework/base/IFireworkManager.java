/*
 * Host-side services the popup framework calls into. They cover reporting show, close and jump
 * events for a FireworkShowInfo, logging and tracing, and deciding whether a page is ignored or a
 * popup should be shown. They also build the popup Fragment, manage a firework's offline
 * resources, and supply the enter and exit animations. Every member is abstract, so all behaviour
 * comes from the implementing class.
 */
package com.ximalaya.ting.android.firework.base;

import android.content.Context;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ximalaya.ting.android.firework.model.Firework;
import com.ximalaya.ting.android.firework.model.FireworkShowInfo;

import java.util.List;
import java.util.Map;

public interface IFireworkManager {
    boolean isOpen();

    /**
     * 上报显示
     */
    void onShow(FireworkShowInfo info);

    /**
     * 上报关闭
     */
    void onClose(FireworkShowInfo info);

    /**
     * 上报跳转
     */
    void onJump(FireworkShowInfo info);

    boolean ignorePages(String pageTitle);

    void onLog(Map<String, Object> map, String functionId,
               String currModule);

    void onLog(String eventName, String json, Map<String, String> args);

    /**
     * 获取当前页面
     */
    String getTopPageId(Context context);

    /**
     * 在开启前返回，判断是否需要展示
     * 待开启的页面是可忽略的
     */
    boolean preToShow();

    boolean tryToShow(FragmentActivity activity);

    /**
     * @deprecated use {@link IFireworkManager#createPopPage(FireworkShowInfo)}
     */
    @Deprecated
    Fragment createPopPage(Firework firework);

    Fragment createPopPage(FireworkShowInfo showInfo);

    void onTraceData(long fireworkId, String traceName, Map<String, String> traceMap);

    /**
     * download, delete and hasOffLineRes each take the same Firework, so they act together on that
     * firework's offline resources.
     */
    void download(Firework firework);

    void delete(Firework firework);

    boolean hasOffLineRes(Firework firework);

    boolean openNativeDialog();

    void onBackPressed();

    List<String> getDefaultEndPage();

    /**
     * createInAnim and createOutAnim return the Animation pair used for entering and leaving.
     */
    Animation createInAnim();

    Animation createOutAnim();
}
