/*
 * Holds one shared Flutter native view for the old embedding, built lazily from the context stored
 * by init. Call init before the first getInstance, because the instance is built from whatever
 * context is stored at that moment. The inner subclass lets its activity attachment run only once.
 * It also uses reflection to reach the superclass's non-public getFlutterJNI and attach methods.
 */
package com.ximalaya.ting.android.mountains.flutter.base;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.view.FlutterNativeView;
import io.flutter.view.FlutterView;

import java.lang.reflect.Method;

public class XMFlutterNativeView {

    private final XMInnerFlutterNativeView flutterNativeView;

    /**
     * Created on the first getInstance call and then returned on every later call.
     */
    private static XMFlutterNativeView instance;

    /**
     * Read only when the shared instance is first built, so calling init after that does not
     * affect the existing instance.
     */
    private static Context mContext;

    public XMFlutterNativeView(Context context) {
        flutterNativeView = new XMInnerFlutterNativeView(context);
    }

    public static void init(Context context) {
        mContext = context;
    }

    public static XMFlutterNativeView getInstance() {
        if (instance == null) {
            instance = new XMFlutterNativeView(mContext);
        }
        return instance;
    }


    public XMInnerFlutterNativeView getFlutterNativeView() {
        return flutterNativeView;
    }

    public static class XMInnerFlutterNativeView extends FlutterNativeView {

        private boolean isAttached = false;

        public XMInnerFlutterNativeView(Context context) {
            super(context);
        }

        // 通过反射调用父类的getFlutterJNI
        public FlutterJNI getFlutterJNI() {
            try {
                // The method is looked up by name on the runtime class's superclass. If any
                // reflection step fails, the stack trace is printed and null is returned.
                Method method = getClass().getSuperclass().getDeclaredMethod("getFlutterJNI");
                method.setAccessible(true);
                return (FlutterJNI) method.invoke(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void attachViewAndActivity(FlutterView flutterView, Activity activity) {
            // After the first successful call the flag stays true, so later calls with another
            // view or activity do nothing.
            if (!isAttached) {
                super.attachViewAndActivity(flutterView, activity);
                isAttached = true;
            }
        }

        // 未attach时通过反射调用父类的attach
        public void attach() {
            // Attaches only when the JNI object reports it is not attached. It then invokes the
            // superclass's attach(FlutterNativeView, boolean) with this view and false, and only
            // prints the stack trace if that fails.
            if (!getFlutterJNI().isAttached()) {
                try {
                    Method method = getClass().getSuperclass().getDeclaredMethod("attach", FlutterNativeView.class, boolean.class);
                    method.setAccessible(true);
                    method.invoke(this, this, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
