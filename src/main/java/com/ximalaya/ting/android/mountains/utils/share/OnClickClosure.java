package com.ximalaya.ting.android.mountains.utils.share;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Around-advice closure for onClick. State is adapter, view, join point, as built in
 * HolderAdapter.onClick. It always returns null.
 */
public class OnClickClosure extends AroundClosure {
    public OnClickClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        HolderAdapter thisObject = (HolderAdapter) state[0];
        HolderAdapter.onClickBody(thisObject, (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
