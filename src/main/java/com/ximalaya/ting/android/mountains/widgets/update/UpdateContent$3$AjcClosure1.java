package com.ximalaya.ting.android.mountains.widgets.update;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class UpdateContent$3$AjcClosure1 extends AroundClosure {
	public UpdateContent$3$AjcClosure1(Object[] paramArgs) {
		super(paramArgs);
	}

	@Override
	public Object run(Object[] paramArgs) {
		// Unpacks state in the order UpdateContent$3.onClick packed it: listener, view, join
		// point.
		Object[] objs = (Object[]) this.state;
		UpdateContent$3.onClickAroundBody((UpdateContent$3) objs[0], (View) objs[1], (JoinPoint) objs[2]);
		return null;
	}
}
