/*
 * Cancel button of the mobile-data notice. onClick wraps the click in an AspectJ join point and
 * passes it through WifiDialogCancelClickClosure to ViewClickAspectJ's around advice, which calls
 * handleClick when it proceeds. handleClick records the click with PluginAgent, dismisses the
 * manager's dialog and then runs the caller's optional cancel callback; playback stays paused.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.view.View;

import com.ximalaya.commonaspectj.ViewClickAspectJ;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class WifiDialogCancelClickListener implements View.OnClickListener {
    final WifiNoticeRunnable runnable;

    WifiDialogCancelClickListener(WifiNoticeRunnable runnable) {
        this.runnable = runnable;
    }

    static final void handleClick(WifiDialogCancelClickListener listener, View v, JoinPoint joinPoint) {
        PluginAgent.aspectOf().onClick(joinPoint);
        listener.runnable.manager.wifiDialog.dismiss();
        if (listener.runnable.cancelClick != null) {
            listener.runnable.cancelClick.onClick(v);
        }
    }

    /**
     * Built once when the class loads and reused for every click's join point.
     */
    private static JoinPoint.StaticPart onClickJoinPoint = null;

    static {
        initJoinPoint();
    }

    private static void initJoinPoint() {
        Factory factory = new Factory("QFPlayerManager.java", WifiDialogCancelClickListener.class);
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick",
            "com.ximalaya.ting.android.mountains.utils.QFPlayerManager$1$2", "android.view.View", "v", "", "void"), 129);
    }

    @Override
    public void onClick(View v) {
        try {
            JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, v);

            ViewClickAspectJ aspect = ViewClickAspectJ.getInstance();
            Object[] args = new Object[]{this, v, joinPoint};
            aspect.aroundOnClick(new WifiDialogCancelClickClosure(args).linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            // Any throwable from the advice is rethrown unwrapped, so checked exceptions pass
            // through onClick despite its signature.
            throw sneakyThrow(throwable);
        }
    }

    // 不包装直接抛出原异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }

}
