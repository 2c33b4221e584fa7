/*
 * Handles clicks on the floating settings button. Each click builds an AspectJ join point, which
 * is handed to ViewClickAspectJ.aroundOnClick inside a closure. That closure calls back into
 * onClickAdvice, which reports the join point to PluginAgent and then opens the developer options
 * dialog through the owning activity.
 */
package com.ximalaya.reactnative.debug;

import android.view.View;

import com.ximalaya.commonaspectj.ViewClickAspectJ;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class DebugRNActivity$2 implements View.OnClickListener {

    /**
     * Static description of the onClick execution, built once in the static initializer and reused
     * for the join point of every click.
     */
    private static JoinPoint.StaticPart joinPointStaticPart = null;

    final DebugRNActivity activity;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("DebugRNActivity.java", DebugRNActivity$2.class);
        joinPointStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.ximalaya.reactnative.debug.DebugRNActivity$2", "android.view.View", "arg0", "", "void"), 81);
    }

    /**
     * Reached through OnClickJoinPointClosure.run; the tracing call always happens before the
     * dialog is opened.
     */
    static final void onClickAdvice(DebugRNActivity$2 listener, View view, JoinPoint joinPoint) {
        PluginAgent.aspectOf().onClick(joinPoint);
        listener.activity.onSettingsClick();
    }

    DebugRNActivity$2(DebugRNActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // the click is traced and then handled through the aspect's closure
        try {
            // Both the target and this are the listener; the clicked view is the only argument.
            JoinPoint joinPoint = Factory.makeJP(joinPointStaticPart, this, this, view);
            ViewClickAspectJ aspect = ViewClickAspectJ.getInstance();
            OnClickJoinPointClosure onClickJoinPointClosure = new OnClickJoinPointClosure(new Object[]{this, view, joinPoint});
            aspect.aroundOnClick(onClickJoinPointClosure.linkClosureAndJoinPoint(69648));
        } catch (Throwable thrown) {
            // Anything aroundOnClick throws, checked or not, propagates unchanged to whoever
            // called onClick.
            throw rethrow(thrown);
        }
    }

    /**
     * Rethrows any throwable without having to declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
