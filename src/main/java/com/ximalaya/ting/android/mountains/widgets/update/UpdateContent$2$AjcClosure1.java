/*
 * Closure passed to AspectJ around advice that runs UpdateContent$2.onClickAroundBody with the
 * listener, view and join point stored in its state array.
 */
package com.ximalaya.ting.android.mountains.widgets.update;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class UpdateContent$2$AjcClosure1 extends AroundClosure {
	public UpdateContent$2$AjcClosure1(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		UpdateContent$2.onClickAroundBody((UpdateContent$2) state[0], (View) state[1], (JoinPoint) state[2]);
		return null;
	}
}
