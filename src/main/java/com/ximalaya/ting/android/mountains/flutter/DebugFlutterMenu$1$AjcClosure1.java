/*
 * Around-closure for the floating menu's click. Its run method takes the listener, view and join
 * point from state and calls DebugFlutterMenu$1.onClickBody.
 */
package com.ximalaya.ting.android.mountains.flutter;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DebugFlutterMenu$1$AjcClosure1 extends AroundClosure {

    public DebugFlutterMenu$1$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        // The state slots must follow the array order built in DebugFlutterMenu$1.onClick.
        DebugFlutterMenu$1.onClickBody((DebugFlutterMenu$1) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
