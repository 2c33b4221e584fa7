/*
 * Handles the share dialog's cancel button by routing each click through ViewClickAspectJ. onClick
 * builds a join point from the static part set up in the static block. It packs the listener, view
 * and join point into a CancelShareClickClosure and hands that to aroundOnClick, and the closure's
 * run calls onClickBody. The body reports the click to PluginAgent, fires the dialog's cancel
 * callback if one is set, then dismisses the dialog.
 */
package com.ximalaya.ting.android.mountains.utils.share;

import android.view.View;

import com.ximalaya.commonaspectj.ViewClickAspectJ;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class CancelShareClickListener implements android.view.View.OnClickListener {
    private static JoinPoint.StaticPart joinPoint = null;
    final ShareDialog dialog;

    CancelShareClickListener(ShareDialog shareDialog) {
        this.dialog = shareDialog;
    }

    @Override
    public void onClick(View v) {
        try {
            // The static part comes from the static block, which runs when the class loads, so it
            // is set before any click arrives.
            JoinPoint clickJoinPoint = Factory.makeJP(joinPoint, this, this, v);
            ViewClickAspectJ aspect = ViewClickAspectJ.getInstance();
            aspect.aroundOnClick(new CancelShareClickClosure(new Object[]{this, v, clickJoinPoint}).linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            // rethrow passes any Throwable up unwrapped, including checked ones, so callers see
            // the original exception type.
            throw rethrow(throwable);
        }
    }

    static final void onClickBody(CancelShareClickListener listener, View v, JoinPoint joinPoint) {
        PluginAgent.aspectOf().onClick(joinPoint);
        // Platform dismiss does not fire the dialog's cancel listeners, so the cancel callback is
        // called here explicitly before the dialog is closed.
        if (listener.dialog.mOnCancelListener != null) {
            listener.dialog.mOnCancelListener.onCancel();
        }
        listener.dialog.dismiss();
    }

    // 不经包装地重新抛出受检异常
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        Factory factory;
        factory = new Factory("ShareDialog.java", CancelShareClickListener.class);
        // Static part describing the click method with the signature strings given here; built
        // once and shared by every click.
        joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.ximalaya.ting.android.mountains.utils.share.ShareDialog$4", "android.view.View", "v", "", "void"), 210);
    }
}
