/*
 * Around-closure for a row click in the debug menu dialog. Its run method reads the content view,
 * clicked view and join point from state and calls MenuDialogContentView.onClickBody.
 */
package com.ximalaya.ting.android.mountains.flutter;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DebugFlutterMenu$MenuDialogContentView$AjcClosure1 extends AroundClosure {

    public DebugFlutterMenu$MenuDialogContentView$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        DebugFlutterMenu.MenuDialogContentView.onClickBody((DebugFlutterMenu.MenuDialogContentView) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
