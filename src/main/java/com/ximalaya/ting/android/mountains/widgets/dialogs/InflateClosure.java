/*
 * Around-closure for the layout inflation in CommonDialog.init. run unpacks the five-element state
 * array, turns the boxed resource id back into an int, and returns the view that
 * inflate_aroundBody0 inflates.
 */
package com.ximalaya.ting.android.mountains.widgets.dialogs;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class InflateClosure extends AroundClosure {
	public InflateClosure(Object[] state){
		super(state);
	}
	@Override
	public Object run(Object[] args) {
		CommonDialog commonDialog = (CommonDialog)state[0];
		LayoutInflater layoutInflater = (LayoutInflater)state[1];
		// Slot order must match the array built in init. Slot 3 holds the null root, so the cast
		// below yields null.
		int resource = Conversions.intValue(state[2]);
		ViewGroup viewGroup = (ViewGroup)state[3];
		JoinPoint joinPoint = (JoinPoint)state[4];
		
		return CommonDialog.inflate_aroundBody0(commonDialog, layoutInflater, resource, viewGroup, joinPoint);
	}
}
