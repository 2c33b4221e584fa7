package com.ximalaya.ting.android.mountains.utils.share;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

/**
 * Around-advice closure for the inflate in getView. State follows that array: adapter, inflater,
 * layout id, parent, attachToRoot, join point.
 */
public class InflateClosure extends AroundClosure {
    public InflateClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        HolderAdapter thisObject = (HolderAdapter) state[0];
        LayoutInflater inflater = (LayoutInflater) state[1];
        // Boxed values are unwrapped with Conversions, the same way getView boxed them.
        int resource = Conversions.intValue(state[2]);
        ViewGroup viewGroup = (ViewGroup) state[3];
        boolean attachToRoot = Conversions.booleanValue(state[4]);
        return HolderAdapter.inflateBody(thisObject, inflater, resource, viewGroup, attachToRoot, (JoinPoint) state[5]);
    }
}
