/*
 * Mobile-data confirm button of the notice. onClick wraps the click in an AspectJ join point and
 * routes it through WifiDialogPositiveClickClosure to ViewClickAspectJ's around advice, which
 * calls handleClick when it proceeds. handleClick records the click with PluginAgent, stores the
 * user's consent through Use4gUtils and resumes the player. It then dismisses the dialog and runs
 * the caller's optional callback.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.view.View;

import com.ximalaya.commonaspectj.ViewClickAspectJ;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class WifiDialogPositiveListener implements View.OnClickListener {

    final WifiNoticeRunnable runnable;

    WifiDialogPositiveListener(WifiNoticeRunnable runnable) {
        this.runnable = runnable;
    }

    static final void handleClick(WifiDialogPositiveListener listener, View v, JoinPoint joinPoint) {
        PluginAgent.aspectOf().onClick(joinPoint);
        // Consent is saved before playback resumes, and the caller's callback runs only after the
        // dialog is gone.
        Use4gUtils.saveUse4gPlayMusic(true);
        XmPlayerManager.getInstance(MainApplication.getInstance()).play();
        listener.runnable.manager.wifiDialog.dismiss();
        if (listener.runnable.positiveClick != null) {
            listener.runnable.positiveClick.onClick(v);
        }
    }

    /**
     * Created once in the static initializer and reused to build each click's join point.
     */
    private static JoinPoint.StaticPart onClickJoinPoint = null;

    static {
        initJoinPoint();
    }

    private static void initJoinPoint() {
        Factory factory = new Factory("QFPlayerManager.java", WifiDialogPositiveListener.class);
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick",
            "com.ximalaya.ting.android.mountains.utils.QFPlayerManager$1$1", "android.view.View", "v", "", "void"), 138);
    }

    @Override
    public void onClick(View v) {
        try {
            JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, v);

            ViewClickAspectJ aspect = ViewClickAspectJ.getInstance();
            Object[] args = new Object[]{this, v, joinPoint};
            aspect.aroundOnClick(new WifiDialogPositiveClickClosure(args).linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            // Rethrows the advice's throwable unchanged instead of wrapping it in a
            // RuntimeException.
            throw sneakyThrow(throwable);
        }
    }

    // 不包装直接抛出原异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes this cast a no-op, letting a checked throwable escape without
        // being declared.
        throw (T) thrown;
    }

}
