package com.ximalaya.ting.android.mountains.utils.share;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

/**
 * Unpacks the state as dialog, inflater, boxed layout id, root and join point; the order must
 * match the array built in ShareDialog.initUI.
 */
public class ShareDialogInflateClosure extends AroundClosure {
    public ShareDialogInflateClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        return ShareDialog.inflateBody(((ShareDialog) state[0]), (LayoutInflater) state[1], Conversions.intValue(state[2]), (ViewGroup) state[3], (JoinPoint) state[4]);
    }
}
