/*
 * An AspectJ around-closure that holds the arguments of a dialog item click; run unpacks them and
 * calls ImageModule.onItemClick_aroundBody0.
 */
package com.ximalaya.ting.android.mountains.rn.modules;

import android.view.View;
import android.widget.AdapterView;

import com.facebook.react.bridge.Promise;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ImageModule$1$1$AjcClosure1
        extends AroundClosure {
    public ImageModule$1$1$AjcClosure1(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        // The slot order must match the array built in chooseImage, and position and id are
        // unboxed from their wrapper objects.
        ImageModule.onItemClick_aroundBody0((ImageModule) state[0], (Promise) state[1], (AdapterView) state[2], (View) state[3], Conversions.intValue(state[4]), Conversions.longValue(state[5]), (JoinPoint) state[6]);
        return null;
    }
}
