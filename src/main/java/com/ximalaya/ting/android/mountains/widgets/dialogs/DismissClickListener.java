/*
 * Click handler for the default single button of CommonDialog. onClick builds a join point and
 * wraps this listener, the view and the join point in a DismissClickListenerClosure. It passes
 * that closure to ViewClickAspectJ.aroundOnClick. When the closure runs, it calls onClickBody,
 * which reports the click to PluginAgent and dismisses the dialog.
 */
package com.ximalaya.ting.android.mountains.widgets.dialogs;

import android.view.View;

import com.ximalaya.commonaspectj.ViewClickAspectJ;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

 class DismissClickListener implements View.OnClickListener{
		final  CommonDialog commonDialog;
		DismissClickListener(CommonDialog commonDialog) {
			this.commonDialog = commonDialog;
		}
		
	    private static JoinPoint.StaticPart jpOnClick = null; 
	    static {
	    	  Factory factory = new Factory("CommonDialog.java", DismissClickListener.class);
	    	  jpOnClick = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.ximalaya.ting.android.mountains.widgets.dialogs.CommonDialog$3", "android.view.View", "v", "", "void"), 176);
	    }

		@Override
		public void onClick(View v) {	
			try {			
				  JoinPoint jp = Factory.makeJP(jpOnClick, this, this, v); 
				  ViewClickAspectJ.getInstance().aroundOnClick(new DismissClickListenerClosure(new Object[]{this, v,  jp}).linkClosureAndJoinPoint(69648));			
			} catch (Throwable throwable) {			
				// Whatever escapes the around call is rethrown unchanged.
				throw rethrow(throwable);		
			}
		}

    static final void onClickBody(DismissClickListener dismissClickListener, View view, JoinPoint joinPoint){
			PluginAgent.aspectOf().onClick(joinPoint); //AOP拦截dialog的onclick方法
			// Dismisses through the package-private dialog field, without the isShowing check that
			// CommonDialog.dismiss makes.
			dismissClickListener.commonDialog.dialog.dismiss();
		}

		// 原样抛出异常, 不需声明受检异常
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}}
