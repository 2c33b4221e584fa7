package com.ximalaya.reactnative.widgets;

import android.view.View;

import com.ximalaya.commonaspectj.ViewClickAspectJ;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Listener for the error view's retry button; each click is reported to the tracing agent before
 * the tip view's listener reloads. onClick hands its body to ViewClickAspectJ through
 * TipViewClickClosure.
 */
class DefaultTipView$1 implements View.OnClickListener {

    private static JoinPoint.StaticPart joinPointStaticPart = null;

    final DefaultTipView tipView;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("DefaultTipView.java", DefaultTipView$1.class);
        joinPointStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.ximalaya.reactnative.widgets.DefaultTipView$1", "android.view.View", "view", "", "void"), 57);
    }

    /**
     * Runs as the body of the around advice: the trace call comes first, then the reload; the
     * listener is read at click time, so a null listener turns retry into a no-op.
     */
    static final void handleClick(DefaultTipView$1 listener, View view, JoinPoint joinPoint) {
        PluginAgent.aspectOf().onClick(joinPoint);
        if (listener.tipView.listener != null) {
            listener.tipView.listener.reload();
        }
    }

    DefaultTipView$1(DefaultTipView tipView) {
        this.tipView = tipView;
    }

    @Override
    public void onClick(View view) {
        try {
            JoinPoint joinPoint = Factory.makeJP(joinPointStaticPart, this, this, view);
            // The order must match the casts in TipViewClickClosure.run: listener, view, join point.
            ViewClickAspectJ.getInstance().aroundOnClick(new TipViewClickClosure(new Object[]{this, view, joinPoint}).linkClosureAndJoinPoint(69648));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
