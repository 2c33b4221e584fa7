/*
 * An AspectJ around-closure holding the MenuAdapter inflate arguments in its state array. When the
 * aspect proceeds, run unpacks them in the order adapter, inflater, layout id, root, join point,
 * and performs the plain inflate.
 */
package com.ximalaya.ting.android.mountains.pages.dialog.xmlyDialog;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class MenuDialog$MenuAdapter$AjcClosure1 extends AroundClosure {
    public MenuDialog$MenuAdapter$AjcClosure1(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        return MenuDialog.MenuAdapter.inflate_aroundBody0((MenuDialog.MenuAdapter) state[0], (LayoutInflater) state[1], Conversions.intValue(state[2]), (ViewGroup) state[3], (JoinPoint) state[4]);
    }
}
