/*
 * Click listener for the title bar's close view, routed through the shared click aspect in the
 * same way as the back listener. The aspect receives a closure over this listener, the view and a
 * join point, and may run onClick_aroundBody0. That body reports the click to the trace agent and
 * then either runs a replacement close action stored as the view's tag or finishes the fragment.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.widgets;

import android.view.View;

import com.ximalaya.commonaspectj.ViewClickAspectJ;
import com.ximalaya.ting.android.hybridview.view.TitleViewInterface;
import com.ximalaya.ting.android.mountains.base.BaseFragment;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class DefaultTitleView$2 implements View.OnClickListener {
	private static JoinPoint.StaticPart ajc$tjp_0 = null;
	final  DefaultTitleView this$0;
	final  BaseFragment val$fragment;

	static {
		ajc$preClinit();
	}

	private static void ajc$preClinit() {
		Factory factory = new Factory("DefaultTitleView.java", DefaultTitleView$2.class);
		ajc$tjp_0 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onClick", "com.ximalaya.ting.android.mountains.pages.hybrid.widgets.DefaultTitleView$2",
				"android.view.View", "v", "", "void"), 126);
	}

	DefaultTitleView$2(DefaultTitleView this$0, BaseFragment val$fragment) {
		this.this$0 = this$0;
		this.val$fragment = val$fragment;
	}
	@Override
	public void onClick(View v) {
		try {
			JoinPoint joinPoint  = Factory.makeJP(ajc$tjp_0,this,this,v);
			ViewClickAspectJ aspectj=ViewClickAspectJ.getInstance();
			Object [] objs =new Object[]{this,v,joinPoint};
			aspectj.aroundOnClick(new DefaultTitleView$2$AjcClosure1(objs).linkClosureAndJoinPoint(69648));
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}
	static final  void onClick_aroundBody0(DefaultTitleView$2 listener, View v, JoinPoint joinPoint) {
		PluginAgent.aspectOf().onClick(joinPoint);
		// A tag implementing ReplaceCloseBtnClick overrides the default close; any other tag, or
		// none, falls through to finishing the fragment. With no such tag and a null fragment the
		// click does nothing.
		Object tag = v.getTag();
		if(tag!=null && tag instanceof TitleViewInterface.ReplaceCloseBtnClick){
			((TitleViewInterface.ReplaceCloseBtnClick) tag).click();
		}else if (listener.val$fragment != null) {
			listener.val$fragment.finish();
		}
	}

	/**
	 * Throws the given throwable unchecked, so checked exceptions from the aspect pass through
	 * onClick unwrapped.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
