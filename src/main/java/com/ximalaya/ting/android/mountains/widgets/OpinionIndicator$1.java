/*
 * Click listener that each tab of OpinionIndicator gets in addTab. onClick builds a join point for
 * this call and packs the listener, the view and that join point into an
 * OpinionIndicator$1$AjcClosure1. It then hands the linked closure to the shared ViewClickAspectJ
 * around advice. The closure's run method is the only shown path into onClick_aroundBody0. That
 * body reports the click to PluginAgent, finds the tab's position, selects it and notifies the
 * indicator's callback.
 */
package com.ximalaya.ting.android.mountains.widgets;

import android.view.View;

import com.ximalaya.commonaspectj.ViewClickAspectJ;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;

class OpinionIndicator$1 implements View.OnClickListener {
    /**
     * Built once in the static initializer and reused for the join point of every click.
     */
    private static JoinPoint.StaticPart ajc$tjp_0 = null;
    final OpinionIndicator this$0;
    final OpinionIndicator.Tab val$tab;

    // Class static initializer
    static {
        ajc$preClinit();
    }

    private static  void ajc$preClinit() {
        Factory factory = new Factory("OpinionIndicator.java", OpinionIndicator$1.class);
        // Describes the execution of the public onClick(View) method returning void, which
        // Factory.makeJP later pairs with this listener and the view.
        ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.ximalaya.ting.android.mountains.widgets.OpinionIndicator$1", "android.view.View", "v", "", "void"), 99);
    }

    OpinionIndicator$1(OpinionIndicator opinionIndicator, OpinionIndicator.Tab tab) {
        this.this$0 = opinionIndicator;
        this.val$tab = tab;
    }

    /**
     * Click handling body, invoked through the around advice.
     */
    static final void onClick_aroundBody0(OpinionIndicator$1 listener, View v, JoinPoint joinPoint) {
        PluginAgent.aspectOf().onClick(joinPoint);
        // The position is looked up when the click happens, so it stays correct as tabs are added.
        // A tab no longer in the layout yields -1 and the click is ignored.
        int tabIndex = listener.this$0.indicatorLayout.indexOfChild(listener.val$tab);
        if (tabIndex < 0) return;
        listener.this$0.setSelectTabIndex(tabIndex);
        // The callback is optional. Without a registered listener the tab is still selected.
        if (listener.this$0.onIndicatorTabClick != null) {
            listener.this$0.onIndicatorTabClick.tabClick(tabIndex);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this, v);
            ViewClickAspectJ aspectj = ViewClickAspectJ.getInstance();
            Object[] state = new Object[]{ this, v, joinPoint };
            OpinionIndicator$1$AjcClosure1 state2 = new OpinionIndicator$1$AjcClosure1(state);
            ProceedingJoinPoint adviser = state2.linkClosureAndJoinPoint(69648);
            aspectj.aroundOnClick(adviser);
        } catch (Throwable throwable) {
            // rethrow$ relies on an unchecked generic cast to throw the original throwable
            // unchanged, checked or not, without wrapping it.
            throw rethrow$(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
