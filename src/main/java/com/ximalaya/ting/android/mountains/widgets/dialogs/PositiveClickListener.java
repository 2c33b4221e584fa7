/*
 * Click handler for the positive button. onClick packs this listener, the view and a join point
 * into a PositiveClickListenerClosure and passes it to ViewClickAspectJ.aroundOnClick. When the
 * closure runs, it calls onClickBody. onClickBody reports the click to PluginAgent, runs the
 * caller's listener if there is one, and then dismisses the dialog.
 */
package com.ximalaya.ting.android.mountains.widgets.dialogs;

import android.view.View;

import com.ximalaya.commonaspectj.ViewClickAspectJ;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

 class PositiveClickListener implements View.OnClickListener{
		/**
		 * May be null, in which case a click only dismisses the dialog.
		 */
		final View.OnClickListener listener;
		final  CommonDialog commonDialog;
		PositiveClickListener(CommonDialog commonDialog, View.OnClickListener listener) {
			this.commonDialog = commonDialog;
			this.listener = listener;
			
		}
		
	    private static JoinPoint.StaticPart jpOnClick = null; 
	    static {
	    	  Factory factory = new Factory("CommonDialog.java", PositiveClickListener.class);
	    	  jpOnClick = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.ximalaya.ting.android.mountains.widgets.dialogs.CommonDialog$1", "android.view.View", "v", "", "void"), 114);
	    }

		@Override
		public void onClick(View v) {	
			try {			
				  JoinPoint jp = Factory.makeJP(jpOnClick, this, this, v); 
				  ViewClickAspectJ.getInstance().aroundOnClick(new PositiveClickListenerClosure(new Object[]{this, v,  jp}).linkClosureAndJoinPoint(69648));			
			} catch (Throwable throwable) {			
				throw rethrow(throwable);		
			}
			
		}

    static final void onClickBody(PositiveClickListener positiveClickListener, View view , JoinPoint joinPoint){
			PluginAgent.aspectOf().onClick(joinPoint); //AOP拦截dialog的onclick方法
			if (positiveClickListener.listener != null) {
				positiveClickListener.listener.onClick(view);
			}
			// The dismiss runs after the listener, so the listener still sees the dialog open. If
			// the listener throws, the dismiss is skipped.
			positiveClickListener.commonDialog.dialog.dismiss();
		}

		// 原样抛出异常, 不需声明受检异常
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}}
