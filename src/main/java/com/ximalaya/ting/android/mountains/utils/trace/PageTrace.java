/*
 * Runtime-readable class annotation used by TraceUtils, giving a page's view-event id, page name
 * and exit-event id.
 */
package com.ximalaya.ting.android.mountains.utils.trace;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface PageTrace {

    String initId();
    String page();
    String exitId();

}
