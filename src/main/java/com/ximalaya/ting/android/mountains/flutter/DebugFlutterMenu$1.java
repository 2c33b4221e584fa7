/*
 * Click listener for the floating debug menu. Each click builds a JoinPoint from the static part
 * prepared at class load. It packs the listener, view and join point into an AjcClosure1 and
 * passes it to ViewClickAspectJ.aroundOnClick. The path ends in onClickBody, which reports the
 * click to PluginAgent and opens the menu's debug dialog.
 */
package com.ximalaya.ting.android.mountains.flutter;

import android.view.View;

import com.ximalaya.commonaspectj.ViewClickAspectJ;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class DebugFlutterMenu$1 implements View.OnClickListener {
    /**
     * The menu whose debug dialog each click opens; it is set once in the constructor.
     */
    final DebugFlutterMenu menu;

    DebugFlutterMenu$1(DebugFlutterMenu menu) {
        this.menu = menu;
    }

    private static JoinPoint.StaticPart onClickJoinPoint = null;

    /**
     * AspectJ init
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("DebugFlutterMenu.java", DebugFlutterMenu$1.class);
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick",
                "com.ximalaya.ting.android.mountains.flutter.DebugFlutterMenu$1", "android.view.View",
                "v", "", "void"), 54);
    }

    static {
        // Runs at class load, so onClickJoinPoint is ready before any onClick builds a join point
        // from it.
        initJoinPoints();
    }

    /**
     * Static so the closure can call it with the unpacked state. The PluginAgent report runs
     * before the dialog is shown.
     */
    static final void onClickBody(DebugFlutterMenu$1 object, View view, JoinPoint joinPoint) {
        PluginAgent.aspectOf().onClick(joinPoint);
        object.menu.showDebugDialog();
    }

    // Runs onClickBody through the click aspect
    @Override
    public void onClick(View view) {
        try {
            JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint,
                    this,
                    this,
                    view);
            ViewClickAspectJ aspect = ViewClickAspectJ.getInstance();
            // The order here must match the casts of state[0], state[1] and state[2] in
            // DebugFlutterMenu$1$AjcClosure1.run.
            Object[] object = new Object[]{this, view, joinPoint};
            aspect.aroundOnClick(new DebugFlutterMenu$1$AjcClosure1(object).linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
