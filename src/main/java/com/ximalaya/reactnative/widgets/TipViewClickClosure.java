/*
 * AspectJ around-advice closure whose run calls DefaultTipView$1.handleClick with the instance,
 * clicked View and join point held in its state array, then returns null.
 */
package com.ximalaya.reactnative.widgets;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class TipViewClickClosure extends AroundClosure {

    public TipViewClickClosure(Object[] arguments) {
        super(arguments);
    }

    @Override
    public Object run(Object[] args) {
        DefaultTipView$1.handleClick((DefaultTipView$1) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
