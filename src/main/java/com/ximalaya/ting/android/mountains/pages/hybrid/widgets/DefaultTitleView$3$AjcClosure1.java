/*
 * Closure passed to the click aspect for a menu item; run ignores its argument and calls the menu
 * click body with the listener, view and join point held in state.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.widgets;

import android.view.View;

import org.aspectj.runtime.internal.AroundClosure;

public class DefaultTitleView$3$AjcClosure1  extends  AroundClosure {

	public DefaultTitleView$3$AjcClosure1(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		DefaultTitleView$3.onClick_aroundBody0((DefaultTitleView$3) state[0] , (View) state[1] , (org.aspectj.lang.JoinPoint) state[2]);
		return null;
	}
}
