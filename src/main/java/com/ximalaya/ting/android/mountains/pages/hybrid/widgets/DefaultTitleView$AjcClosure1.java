/*
 * Closure handed to the layout inflater aspect by initActionBar. run unpacks the title view, the
 * inflater, the boxed layout id and the root from state. It converts the id back to an int with
 * Conversions.intValue, performs the real inflate and returns the resulting view.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.widgets;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DefaultTitleView$AjcClosure1  extends  AroundClosure {

	public DefaultTitleView$AjcClosure1(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		return DefaultTitleView.inflate_aroundBody0((DefaultTitleView) state[0] , (LayoutInflater) state[1] , Conversions.intValue(state[2]) , (ViewGroup) state[3] , (org.aspectj.lang.JoinPoint) state[4]);
	}
}
