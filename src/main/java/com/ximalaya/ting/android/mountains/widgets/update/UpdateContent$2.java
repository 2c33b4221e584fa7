/*
 * Click listener for the dialog's ignore button; it closes the update dialog. onClick packs the
 * listener, view and a new join point into a closure and hands it to ViewClickAspectJ, so
 * onClickAroundBody is reached only through that aspect. The body reports the click to PluginAgent
 * and then dismisses. The static join point describing onClick is built once, when the class
 * loads.
 */
package com.ximalaya.ting.android.mountains.widgets.update;

import android.view.View;

import com.ximalaya.commonaspectj.ViewClickAspectJ;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class UpdateContent$2 implements View.OnClickListener {
	UpdateContent$2(UpdateContent update) {
		outer = update;
	}
	final UpdateContent outer;


	@Override
	public void onClick(View v) {
		try {
			JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, v);
			ViewClickAspectJ aroundClickPoint = ViewClickAspectJ.getInstance();
			aroundClickPoint.aroundOnClick(new UpdateContent$2$AjcClosure1(new Object[]{this, v, joinPoint}).linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			// rethrow passes any Throwable on unchanged, checked ones included. It never returns;
			// its RuntimeException return type only lets the call stand after throw.
			throw rethrow(t);
		}
	}

	static final void onClickAroundBody(UpdateContent$2 outerClass, View v, JoinPoint joinPoint) {
		PluginAgent.aspectOf().onClick(joinPoint);
		outerClass.outer.dismiss();
	}

	static {
		initJoinPoints();
	}

	private static void initJoinPoints() {
		Factory creator = new Factory("UpdateContent.java", UpdateContent$2.class);
		clickJoinPoint = creator.makeSJP("method-execution", creator.makeMethodSig("1", "onClick",
				"com.ximalaya.ting.android.mountains.widgets.update.UpdateContent$2", "android.view.View", "v", "", "void"), 72);
	}

	private static JoinPoint.StaticPart clickJoinPoint;

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
