/*
 * Click listener for one entry in the bundle list dialog. It holds the menu content view, one map
 * entry and the list dialog. A click goes through ViewClickAspectJ by way of an AjcClosure1 and
 * ends in onClickBody. That method reports to PluginAgent, passes the entry's value to the Flutter
 * view's runFromBundleFirst, then closes the list dialog and the menu dialog.
 */
package com.ximalaya.ting.android.mountains.flutter;

import android.app.AlertDialog;
import android.view.View;

import com.ximalaya.commonaspectj.ViewClickAspectJ;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class DebugFlutterMenu$MenuDialogContentView$2 implements View.OnClickListener {
    final DebugFlutterMenu.MenuDialogContentView contentView;
    /**
     * A raw Map.Entry. onClickBody casts its value to String, which holds for the Map<String,
     * String> that showListBundleDialog iterates.
     */
    final Map.Entry entry;
    /**
     * The list dialog this entry sits in, so a pick can close it.
     */
    final AlertDialog dialog;


    DebugFlutterMenu$MenuDialogContentView$2(DebugFlutterMenu.MenuDialogContentView contentView, Map.Entry entry, AlertDialog dialog) {
        this.contentView = contentView;
        this.entry = entry;
        this.dialog = dialog;
    }

    private static JoinPoint.StaticPart onClickJoinPoint = null;

    /**
     * AspectJ init
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("DebugFlutterMenu.java", DebugFlutterMenu$MenuDialogContentView$2.class);
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick",
                "com.ximalaya.ting.android.mountains.flutter.DebugFlutterMenu$MenuDialogContentView$2",
                "android.view.View",
                "v",
                "", "void"), 254);
    }

    static {
        // Fills onClickJoinPoint at class load, before any click can use it.
        initJoinPoints();
    }

    static final void onClickBody(DebugFlutterMenu$MenuDialogContentView$2 object, View view, JoinPoint joinPoint) {
        PluginAgent.aspectOf().onClick(joinPoint);
        // xmDebugFlutterView is non-null here, because the list is only built after getBundlePaths
        // was called on it.
        object.contentView.xmDebugFlutterView.runFromBundleFirst((String) object.entry.getValue());
        object.dialog.dismiss();
        // The menu dialog comes from setDialog in showDebugDialog.
        object.contentView.parentDialog.dismiss();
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
            // This array order must match the casts in
            // DebugFlutterMenu$MenuDialogContentView$2$AjcClosure1.run.
            Object[] object = new Object[]{this, view, joinPoint};
            aspect.aroundOnClick(new DebugFlutterMenu$MenuDialogContentView$2$AjcClosure1(object).linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
