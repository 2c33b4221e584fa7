/*
 * Around-closure for DismissClickListener. run reads the listener, view and join point from state
 * slots 0 to 2, in the order onClick stores them, and calls onClickBody. It ignores its args and
 * returns null.
 */
package com.ximalaya.ting.android.mountains.widgets.dialogs;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DismissClickListenerClosure extends AroundClosure {
	public DismissClickListenerClosure(Object[] state){
		super(state);
	}
	@Override
	public Object run(Object[] args) {
		DismissClickListener dismissClickListener = (DismissClickListener)state[0];
		View view = (View)state[1];
		JoinPoint joinPoint = (JoinPoint)state[2];
		DismissClickListener.onClickBody(dismissClickListener, view, joinPoint);
		return null;
	}
}
