/*
 * Carries the listener, view and join point of one click, so ViewClickAspectJ can trigger the
 * original click handling later through run.
 */
package com.ximalaya.reactnative.debug;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OnClickJoinPointClosure extends AroundClosure {
    public OnClickJoinPointClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        // Ignores the args parameter and reads the state array captured in the constructor, whose
        // order must be listener, view, join point.
        DebugRNActivity$2.onClickAdvice((DebugRNActivity$2) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
