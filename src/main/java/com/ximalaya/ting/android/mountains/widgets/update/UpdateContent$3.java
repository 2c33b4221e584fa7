/*
 * Click listener for the dialog's update button. onClick packs the listener, the clicked view and
 * a new join point into UpdateContent$3$AjcClosure1 and passes it to
 * ViewClickAspectJ.aroundOnClick, so the body is reached only through that aspect and not by a
 * direct call.
 */
package com.ximalaya.ting.android.mountains.widgets.update;

import android.view.View;

import com.ximalaya.commonaspectj.ViewClickAspectJ;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class UpdateContent$3 implements View.OnClickListener {
	UpdateContent$3(UpdateContent update) {
		outer = update;
	}
	final UpdateContent outer;


	@Override
	public void onClick(View v) {
		try {
			JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, v);
			ViewClickAspectJ aroundClickPoint = ViewClickAspectJ.getInstance();
			aroundClickPoint.aroundOnClick(new UpdateContent$3$AjcClosure1(new Object[]{this, v, joinPoint}).linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Reports the click to PluginAgent first, then starts the update download; the dialog stays open.
	 */
	static final void onClickAroundBody(UpdateContent$3 outerClass, View v, JoinPoint joinPoint) {
		PluginAgent.aspectOf().onClick(joinPoint);
		outerClass.outer.update();
	}

	static {
		// Builds clickJoinPoint when the class loads, before any click can need it.
		initJoinPoints();
	}

	private static void initJoinPoints() {
		Factory creator = new Factory("UpdateContent.java", UpdateContent$3.class);
		clickJoinPoint = creator.makeSJP("method-execution", creator.makeMethodSig("1", "onClick", "com.ximalaya.ting.android.mountains.widgets.update.UpdateContent$3", "android.view.View", "v", "", "void"), 79);
	}

	private static JoinPoint.StaticPart clickJoinPoint;

	/**
	 * Throws any Throwable unchanged, checked ones included, without declaring it. It never
	 * returns normally; the RuntimeException return type only lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
