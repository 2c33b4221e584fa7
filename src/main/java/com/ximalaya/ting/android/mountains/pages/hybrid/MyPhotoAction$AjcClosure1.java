/*
 * Holds MyPhotoAction's item-click arguments so the click aspect can run the real body later. run
 * unpacks state in the order onItemClick packs it (action, parent, view, position, id, join point)
 * and calls onItemClick_aroundBody0.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid;

import android.view.View;
import android.widget.AdapterView;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class MyPhotoAction$AjcClosure1 extends AroundClosure {
    public MyPhotoAction$AjcClosure1(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        MyPhotoAction.onItemClick_aroundBody0((MyPhotoAction) state[0], (AdapterView) state[1], (View) state[2], Conversions.intValue(state[3]), Conversions.longValue(state[4]), (JoinPoint) state[5]);
        return null;
    }
}
