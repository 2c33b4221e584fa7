/*
 * Click listener for the title bar's back view. onClick builds an AspectJ join point, packs
 * itself, the clicked view and that join point into an array, and passes a closure over the array
 * to the shared click aspect, which decides when onClick_aroundBody0 runs. That body reports the
 * click to the trace agent. It then lets the fragment consume the back press and otherwise
 * forwards it to the host Activity.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.widgets;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.View;

import com.ximalaya.commonaspectj.ViewClickAspectJ;
import com.ximalaya.ting.android.mountains.base.BaseFragment;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class DefaultTitleView$1 implements View.OnClickListener {
	private static JoinPoint.StaticPart ajc$tjp_0 = null;
	final  DefaultTitleView this$0;
	final  BaseFragment val$fragment;

	static {
		ajc$preClinit();
	}

	/**
	 * Runs once at class load, so every click reuses the same static join-point description
	 * instead of building a new one.
	 */
	private static void ajc$preClinit() {
		Factory factory = new Factory("DefaultTitleView.java", DefaultTitleView$1.class);
		ajc$tjp_0 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onClick", "com.ximalaya.ting.android.mountains.pages.hybrid.widgets.DefaultTitleView$1",
				"android.view.View", "v", "", "void"), 115);
	}

	DefaultTitleView$1(DefaultTitleView this$0, BaseFragment val$fragment) {
		this.this$0 = this$0;
		this.val$fragment = val$fragment;
	}
	@TargetApi(5)
	@Override
	public void onClick(View v) {
		try {
			JoinPoint joinPoint  = Factory.makeJP(ajc$tjp_0,this,this,v);
			ViewClickAspectJ aspectj=ViewClickAspectJ.getInstance();
			// The order this, view, join point must match the casts in the closure's run, which
			// reads state[0..2] by position.
			Object [] objs =new Object[]{this,v,joinPoint};
			aspectj.aroundOnClick(new DefaultTitleView$1$AjcClosure1(objs).linkClosureAndJoinPoint(69648));
		} catch (Throwable throwable) {
			// The generic rethrow lets any throwable from the aspect, checked ones included, leave
			// onClick unchanged instead of being wrapped or declared.
			throw rethrow(throwable);
		}
	}
	static final  void onClick_aroundBody0(DefaultTitleView$1 listener, View v, JoinPoint joinPoint) {
		PluginAgent.aspectOf().onClick(joinPoint);
		// The fragment gets the first chance; the Activity's own back handling runs only when the
		// fragment is null or its onBackPressed returns false, and nothing happens if the context
		// is not an Activity.
		if(!(listener.val$fragment!=null && listener.val$fragment.onBackPressed())){
			if (listener.this$0.context instanceof Activity) { //默认的返回按钮处理
				((Activity) listener.this$0.context).onBackPressed();
			}
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
