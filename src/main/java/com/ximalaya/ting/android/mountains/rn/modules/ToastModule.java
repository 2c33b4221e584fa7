/*
 * Lets React Native JavaScript show the app's toasts through the module name XMToast, with one
 * method each for the success, failure and plain styles.
 */
package com.ximalaya.ting.android.mountains.rn.modules;

import android.content.Context;

import com.facebook.react.bridge.ContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.ximalaya.ting.android.mountains.widgets.CustomToast;

/**
 * 实现Toast
 *
 */
@ReactModule(name = ToastModule.NAME)
public class ToastModule extends ContextBaseJavaModule {

    public static final String NAME = "XMToast";

    public ToastModule(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * 显示成功Toast
     * @param text
     */
    @ReactMethod
    public void showSuccessToast(String text){
        // Each method passes the text straight to CustomToast with 0 as the second argument and
        // returns nothing, so JavaScript gets no promise or callback.
        CustomToast.showSuccToast(text, 0);
    }

    /**
     * 显示失败Toast
     * @param text
     */
    @ReactMethod
    public void showFailToast(String text){
        CustomToast.showErrorToast(text, 0);
    }

    /**
     * 显示普通Toast
     * @param text
     */
    @ReactMethod
    public void showToast(String text){
        CustomToast.showNormalToast(text, 0);
    }
}
