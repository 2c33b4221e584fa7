package com.ximalaya.ting.android.mountains.utils.share;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * The state array must be listener, view and join point, in that order, matching
 * CancelShareClickListener.onClick.
 */
public class CancelShareClickClosure extends AroundClosure {
    public CancelShareClickClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        CancelShareClickListener.onClickBody((CancelShareClickListener) state[0], (android.view.View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
