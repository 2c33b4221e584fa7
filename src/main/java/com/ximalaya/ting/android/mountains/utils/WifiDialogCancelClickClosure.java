package com.ximalaya.ting.android.mountains.utils;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Around-advice closure for the cancel button's click body. state holds the listener, the clicked
 * view and the join point, in that order.
 */
public class WifiDialogCancelClickClosure extends AroundClosure {

    public WifiDialogCancelClickClosure(Object[] state) {
      super(state);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        WifiDialogCancelClickListener.handleClick(((WifiDialogCancelClickListener) state[0]), ((View) state[1]), ((JoinPoint) state[2]));
        return null;
    }
}
