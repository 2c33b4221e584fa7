/*
 * Carries the listener, the clicked view and the join point in its state array; run unpacks them
 * in that order, calls CustomDrawer$1.onClickBody and returns null.
 */
package com.ximalaya.ting.android.mountains.widgets;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class CustomDrawer$1$AjcClosure1 extends AroundClosure {
   public CustomDrawer$1$AjcClosure1(Object[] args) {
      super(args);
   }

   @Override
   public Object run(Object[] args) {
      CustomDrawer$1.onClickBody((CustomDrawer$1) state[0], (View) state[1], (JoinPoint) state[2]);
      return null;
   }
}
