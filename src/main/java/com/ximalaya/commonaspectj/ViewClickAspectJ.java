/*
 * Wraps View clicks and AdapterView item clicks outside the kshdebug package, and runs the real
 * handler only when the filters in ClickFilterRegistry allow it. Filters are asked in list order,
 * and asking stops at the first refusal, so later filters are not consulted. The static block
 * builds the single aspect instance that getInstance returns.
 */
package com.ximalaya.commonaspectj;

import android.view.View;

import java.util.List;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.DeclarePrecedence;

@Aspect
@DeclarePrecedence("com.ximalaya.ting.android.host.manager.router.ViewClickAspect,com.ximalaya.ting.android.xmtrace.PluginAgent")
public class ViewClickAspectJ {
    public static ViewClickAspectJ instance = null;
    private static Throwable initError;

    static {
        try {
            init();
        } catch (Throwable throwable) {
            initError = throwable;
        }
    }

    public static ViewClickAspectJ getInstance() {
        if (instance == null) {
            throw new NoAspectBoundException("com.ximalaya.commonaspectj.ViewClickAspectJ", initError);
        } else {
            return instance;
        }
    }


    /**
     * Returns the registry list itself, so changes made through it affect every later click.
     */
    public static List getClickFilters() {
        return ClickFilterRegistry.clickFilters;
    }

    private static void init() {
        instance = new ViewClickAspectJ();
    }

    // The click goes on only if every registered filter accepts it
    @Around("execution(void onClick(android.view.View)) && target(android.view.View.OnClickListener) && !within(com.xmly.kshdebug..*)")
    public void aroundOnClick(org.aspectj.lang.ProceedingJoinPoint joinPoint) throws Throwable {
        View view = (View) joinPoint.getArgs()[0];

        // With no filters registered, the call proceeds with its original arguments.
        if (getClickFilters().size() != 0) {
            boolean accept = true;
            for (int i = 0; i < getClickFilters().size(); i++) {
                accept = ((ClickFilter) getClickFilters().get(i)).accept(view);
                if (!accept) break;
            }
            // A refused click is swallowed: the listener's onClick never runs and no exception
            // reaches the caller.
            if (accept) {
                joinPoint.proceed(joinPoint.getArgs());
            }
        } else {
            joinPoint.proceed();
        }
    }

    @Around("execution(void onItemClick(android.widget.AdapterView,android.view.View,int,long)) && target(android.widget.AdapterView.OnItemClickListener) && !within(com.xmly.kshdebug..*)")
    public void aroundOnItemClick(org.aspectj.lang.ProceedingJoinPoint joinPoint) throws Throwable {
        // Any other argument count proceeds unfiltered.
        if (joinPoint.getArgs().length != 4) {
            joinPoint.proceed();
        } else {
            // Index 1 is the clicked item view, not the AdapterView, so filters judge the row.
            View view = (View) joinPoint.getArgs()[1];

            if (getClickFilters().size() != 0) {
                boolean accept = true;
                for (int i = 0; i < getClickFilters().size(); i++) {
                    accept = ((ClickFilter) getClickFilters().get(i)).accept(view);
                    if (!accept) break;
                }
                if (accept) {
                    joinPoint.proceed(joinPoint.getArgs());
                }
            } else {
                joinPoint.proceed();
            }
        }
    }
}
