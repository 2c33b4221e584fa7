/*
 * Click listener attached to each menu view that updateActionBar adds to the action bar. It holds
 * the menu item it was created for and sends the click through the shared click aspect like the
 * other title-bar listeners. Its body reports the click to the trace agent before calling the
 * item's onMenuItemClicked.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.widgets;

import android.view.View;

import com.ximalaya.commonaspectj.ViewClickAspectJ;
import com.ximalaya.ting.android.hybridview.view.MenuItemHolder;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class DefaultTitleView$3 implements View.OnClickListener {
	private static JoinPoint.StaticPart ajc$tjp_0 = null;
	final  DefaultTitleView this$0;
	/**
	 * Fixed at creation, so if addActioneMenu later replaces the holder, the view keeps calling
	 * the old item until updateActionBar attaches a new listener.
	 */
	final  MenuItemHolder val$item;

	static {
		ajc$preClinit();
	}

	private static void ajc$preClinit() {
		Factory factory = new Factory("DefaultTitleView.java", DefaultTitleView$3.class);
		ajc$tjp_0 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onClick", "com.ximalaya.ting.android.mountains.pages.hybrid.widgets.DefaultTitleView$3",
				"android.view.View", "v", "", "void"), 310);
	}

	DefaultTitleView$3(DefaultTitleView this$0, MenuItemHolder val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	@Override
	public void onClick(View v) {
		try {
			JoinPoint joinPoint  = Factory.makeJP(ajc$tjp_0,this,this,v);
			ViewClickAspectJ aspectj=ViewClickAspectJ.getInstance();
			Object [] objs =new Object[]{this,v,joinPoint};
			// The closure's run casts state[0..2] in this same order, so the array layout must
			// stay in step with it.
			aspectj.aroundOnClick(new DefaultTitleView$3$AjcClosure1(objs).linkClosureAndJoinPoint(69648));
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}
	static final  void onClick_aroundBody0(DefaultTitleView$3 listener, View v, JoinPoint joinPoint) {
		PluginAgent.aspectOf().onClick(joinPoint);
		listener.val$item.onMenuItemClicked();
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
