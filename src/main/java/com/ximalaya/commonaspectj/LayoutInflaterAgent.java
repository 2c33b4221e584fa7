/*
 * Intercepts layout inflation to time it, tag the inflated view with its layout resource id, and
 * pass the view, id and duration to the ViewInflateNotifier listeners. The static block creates
 * the single aspect instance, and getInstance hands it out or reports why creation failed.
 */
package com.ximalaya.commonaspectj;

import android.os.SystemClock;
import android.view.View;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class LayoutInflaterAgent {
    public static LayoutInflaterAgent instance = null;
    private static Throwable initError;

    String tag = "LayoutInflaterAgent";

    static {
        try {
            init();
        } catch (Throwable throwable) {
            initError = throwable;
        }
    }

    public static LayoutInflaterAgent getInstance() {
        if (instance == null) {
            throw new NoAspectBoundException("com.ximalaya.commonaspectj.LayoutInflaterAgent", initError);
        } else {
            return instance;
        }
    }

    private static void init() {
        instance = new LayoutInflaterAgent();
    }


    /**
     * Inflation called from inside the android.support packages is not advised and passes through
     * untouched.
     */
    @Around("call(public android.view.View android.view.LayoutInflater+.inflate(..)) && target(android.view.LayoutInflater) && !within(android.support..*)")
    public Object aroundInflate(org.aspectj.lang.ProceedingJoinPoint joinPoint) throws Throwable {
        try {
            long start = SystemClock.uptimeMillis();
            Object result = joinPoint.proceed(joinPoint.getArgs());
            View view = null;
            int layoutId = 0;
            if (result instanceof View) {
                view = (View) result;
                if (joinPoint.getArgs() != null && joinPoint.getArgs().length > 0) {
                    Object layoutArg = joinPoint.getArgs()[0];
                    // Only the int-resource overloads give a non-zero id. When the first argument
                    // is a parser, layoutId stays 0 and nothing is tagged or reported.
                    if (layoutArg instanceof Integer) {
                        layoutId = (int) layoutArg;
                    }
                }
            }
            if (view != null && layoutId != 0) {
                // With attachToRoot true, inflate returns the parent, so the tag and the report go
                // to that parent.
                view.setTag(R.id.common_key_mark_inflate_layout_name,layoutId);
                ViewInflateNotifier.notifyInflated(view, layoutId, SystemClock.uptimeMillis() - start);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
