/*
 * Closure that runs UpdateContent.inflateAroundBody for the constructor's inflate call, unpacking
 * the inflater, the layout id boxed as an Integer and the null root from its state array.
 */
package com.ximalaya.ting.android.mountains.widgets.update;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UpdateContent$AjcClosure1 extends AroundClosure {
	public UpdateContent$AjcClosure1(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		return UpdateContent.inflateAroundBody((UpdateContent) state[0], (LayoutInflater) state[1], Conversions.intValue(state[2]), (ViewGroup) state[3], (JoinPoint) state[4]);
	}
}
