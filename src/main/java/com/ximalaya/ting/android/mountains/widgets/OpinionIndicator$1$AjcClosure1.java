/*
 * Holds the click listener, the clicked view and the join point as closure state, and its run
 * method passes them to the listener's click body and returns null.
 */
package com.ximalaya.ting.android.mountains.widgets;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OpinionIndicator$1$AjcClosure1 extends AroundClosure {

	public OpinionIndicator$1$AjcClosure1(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		OpinionIndicator$1.onClick_aroundBody0((OpinionIndicator$1)state[0], (View)state[1], (JoinPoint)state[2]);
		return null;
	}
}
