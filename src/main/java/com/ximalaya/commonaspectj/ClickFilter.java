/*
 * Decides for each clicked view whether its click handler may run.
 */
package com.ximalaya.commonaspectj;

import android.view.View;

public interface ClickFilter {

    boolean accept(View target);
}
