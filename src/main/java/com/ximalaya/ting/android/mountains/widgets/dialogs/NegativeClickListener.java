/*
 * Click handler for the negative button. onClick passes this listener, the view and a join point
 * to ViewClickAspectJ.aroundOnClick through a NegativeClickListenerClosure, whose run calls
 * onClickBody. onClickBody reports the click to PluginAgent. It then either calls the caller's
 * listener or, when none was given, dismisses the dialog.
 */
package com.ximalaya.ting.android.mountains.widgets.dialogs;

import android.view.View;

import com.ximalaya.commonaspectj.ViewClickAspectJ;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

 class NegativeClickListener implements View.OnClickListener{
		/**
		 * May be null, and null selects the dismiss path in onClickBody.
		 */
		final View.OnClickListener listener;
		final  CommonDialog commonDialog;
		NegativeClickListener(CommonDialog commonDialog, View.OnClickListener listener) {
			this.commonDialog = commonDialog;
			this.listener = listener;
		}
		
	    private static JoinPoint.StaticPart jpOnClick = null; 
	    static {
	    	  Factory factory = new Factory("CommonDialog.java", NegativeClickListener.class);
	    	  jpOnClick = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.ximalaya.ting.android.mountains.widgets.dialogs.CommonDialog$2", "android.view.View", "v", "", "void"), 131);
	    }

		@Override
		public void onClick(View v) {		
			try {			
				  JoinPoint jp = Factory.makeJP(jpOnClick, this, this, v); 
				  ViewClickAspectJ.getInstance().aroundOnClick(new NegativeClickListenerClosure(new Object[]{this, v,  jp}).linkClosureAndJoinPoint(69648));			
			} catch (Throwable throwable) {			
				throw rethrow(throwable);		
			}	
		}

    static final void onClickBody(NegativeClickListener negativeClickListener, View view, JoinPoint joinPoint){
			PluginAgent.aspectOf().onClick(joinPoint); //AOP拦截dialog的onclick方法
			// Unlike the positive handler, a supplied listener replaces the dismiss. The dialog
			// stays open unless that listener closes it.
			if (negativeClickListener.listener != null) {
				negativeClickListener.listener.onClick(view);
			} else {
				negativeClickListener.commonDialog.dialog.dismiss();
			}
		}

		// 原样抛出异常, 不需声明受检异常
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}}
