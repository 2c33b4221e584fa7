package com.ximalaya.ting.android.mountains.widgets.update;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UpdateContent$AjcClosure1 extends AroundClosure {
	public UpdateContent$AjcClosure1(Object[] paramArgs) {
		super(paramArgs);
	}

	@Override
	public Object run(Object[] paramArgs) {
		// Unpacks state as the UpdateContent constructor packed it; the layout id arrives boxed
		// and is unboxed by intValue.
		Object[] objs = (Object[]) this.state;
		View localView = UpdateContent.inflateAroundBody((UpdateContent) objs[0], (LayoutInflater) objs[1], Conversions.intValue(objs[2]), (ViewGroup) objs[3], (JoinPoint) objs[4]);
		return localView;
	}
}
