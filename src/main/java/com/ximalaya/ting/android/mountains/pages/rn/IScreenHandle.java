/*
 * Gives access to a screen's root view; ReactFragment returns its React view.
 */
package com.ximalaya.ting.android.mountains.pages.rn;

import android.view.View;

public interface IScreenHandle {
    View getRootView();
}
