/*
 * Implements the pop-up library's callbacks for this app. Pop-ups are always enabled, are allowed
 * on every page but the splash, need only an activity that is not finishing, and show as a
 * FireworkPopFragment that fades in and out over 300 ms. Logs and trace data go to XMTraceApi. The
 * current page comes from MainApplication.getTopActivity. The show, close, jump, download, delete
 * and back callbacks do nothing.
 */
package com.ximalaya.ting.android.mountains.common.firework;

import android.app.Activity;
import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ximalaya.ting.android.firework.Util;
import com.ximalaya.ting.android.firework.base.IFireworkManager;
import com.ximalaya.ting.android.firework.model.Firework;
import com.ximalaya.ting.android.firework.model.FireworkShowInfo;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.xmtrace.XMTraceApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's side of the pop-up manager: pop-ups show on every page but the splash, as a
 * {@link FireworkPopFragment}; their logs and traces go to the tracer. Resources are not kept
 * offline: a pop-up page loads its resource when it shows.
 */
public class FireworkManager implements IFireworkManager {
    /** The app id of this app on the pop-up server. */
    public static final int APP_ID = 7;
    /**
     * ignorePages compares against this with exact string equality, so a page name must match it
     * in full.
     */
    static final String SPLASH_PAGE = "com.ximalaya.ting.android.mountains.pages.splash.SplashActivity";

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public void onShow(FireworkShowInfo info) {
    }

    @Override
    public void onClose(FireworkShowInfo info) {
    }

    @Override
    public void onJump(FireworkShowInfo info) {
    }

    @Override
    public boolean ignorePages(String pageTitle) {
        // Calling equals on the constant makes a null pageTitle give false instead of throwing.
        return SPLASH_PAGE.equals(pageTitle);
    }

    @Override
    public void onLog(Map<String, Object> map, String functionId, String currModule) {
        XMTraceApi.getInstance().log(functionId, currModule, map);
    }

    @Override
    public void onLog(String eventName, String json, Map<String, String> args) {
        // A Map<String, String> is not a Map<String, Object> in Java generics, so the entries are
        // copied into a new map; null args stay null.
        XMTraceApi.getInstance().log(eventName, json, args == null ? null : new HashMap<String, Object>(args));
    }

    @Override
    public String getTopPageId(Context context) {
        Activity top = MainApplication.getTopActivity();
        // This is null when no activity has resumed yet or the last one is gone.
        return top == null ? null : Util.getPageName(top);
    }

    @Override
    public boolean preToShow() {
        return true;
    }

    @Override
    public boolean tryToShow(FragmentActivity activity) {
        // A finishing activity refuses the pop-up.
        return !activity.isFinishing();
    }

    @Override
    public Fragment createPopPage(Firework firework) {
        // Only a Firework that is also a FireworkShowInfo can pass here; any other throws
        // ClassCastException.
        return createPopPage((FireworkShowInfo) firework);
    }

    @Override
    public Fragment createPopPage(FireworkShowInfo showInfo) {
        return FireworkPopFragment.newInstance(showInfo);
    }

    @Override
    public void onTraceData(long metaId, String traceName, Map<String, String> traceMap) {
        // The long metaId is narrowed to int, so values outside int range wrap: 4294967301 (2^32 +
        // 5) becomes 5.
        new XMTraceApi.Trace().setMetaId((int) metaId).setServiceId(traceName).put(traceMap).createTrace();
    }

    @Override
    public void download(Firework firework) {
    }

    @Override
    public void delete(Firework firework) {
    }

    @Override
    public boolean hasOffLineRes(Firework ad) {
        return false;
    }

    @Override
    public boolean openNativeDialog() {
        return true;
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public List<String> getDefaultEndPage() {
        // A new empty list is returned on each call.
        return new ArrayList<>();
    }

    @Override
    public Animation createInAnim() {
        // Alpha goes from 0 to 1 over 300 ms; createOutAnim mirrors it from 1 to 0.
        Animation a = new AlphaAnimation(0f, 1f);
        a.setDuration(300);
        return a;
    }

    @Override
    public Animation createOutAnim() {
        Animation a = new AlphaAnimation(1f, 0f);
        a.setDuration(300);
        return a;
    }
}
