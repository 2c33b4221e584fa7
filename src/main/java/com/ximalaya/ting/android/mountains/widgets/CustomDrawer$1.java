/*
 * Click listener installed by CustomDrawer that routes each click through ViewClickAspectJ.
 * onClick builds a JoinPoint from the static part prepared in the class initializer, packs itself,
 * the view and that join point into a CustomDrawer$1$AjcClosure1, and passes the closure on. The
 * closure calls onClickBody, which reports the click to PluginAgent and then closes the drawer.
 */
package com.ximalaya.ting.android.mountains.widgets;

import android.view.View;

import com.ximalaya.commonaspectj.ViewClickAspectJ;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class CustomDrawer$1 implements View.OnClickListener {

    private static JoinPoint.StaticPart ajc$tjp_0 = null;
    final CustomDrawer customDrawer;

    CustomDrawer$1(CustomDrawer drawer) {
        this.customDrawer = drawer;
    }

    @Override
    public void onClick(View view) {
        try {
            JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this, view);
            ViewClickAspectJ.getInstance().aroundOnClick(new CustomDrawer$1$AjcClosure1(new Object[]{this, view, joinPoint}).linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            // rethrow never returns; it lets any Throwable, checked or not, leave onClick
            // unwrapped, and the throw only ends the block for Java's flow checks.
            throw rethrow(throwable);
        }
    }

    private static void ajc$initAjcClinit() {
        Factory factory = new Factory("CustomDrawer.java", CustomDrawer$1.class);
        ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.ximalaya.ting.android.mountains.widgets.CustomDrawer$1", "android.view.View", "v", "", "void"), 31);
    }

    static {
        ajc$initAjcClinit();
    }

    static final void onClickBody(CustomDrawer$1 listener, View view, JoinPoint joinPoint) {
        PluginAgent.aspectOf().onClick(joinPoint);
        listener.customDrawer.closeDrawer();
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
