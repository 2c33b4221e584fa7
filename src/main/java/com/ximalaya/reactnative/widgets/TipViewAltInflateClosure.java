/*
 * AspectJ around-advice closure whose run unpacks its state array (DefaultTipView, LayoutInflater,
 * boxed int, ViewGroup, boxed boolean, join point), passes it to DefaultTipView.inflateErrorView
 * and returns that result; args is unused.
 */
package com.ximalaya.reactnative.widgets;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class TipViewAltInflateClosure extends AroundClosure {

    public TipViewAltInflateClosure(Object[] arguments) {
        super(arguments);
    }

    @Override
    public Object run(Object[] args) {
        return DefaultTipView.inflateErrorView((DefaultTipView) state[0], (LayoutInflater) state[1], Conversions.intValue(state[2]), (ViewGroup) state[3], Conversions.booleanValue(state[4]), (JoinPoint) state[5]);
    }
}
