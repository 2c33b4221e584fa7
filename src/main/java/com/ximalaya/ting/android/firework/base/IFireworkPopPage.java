/*
 * Implemented by a popup page so it can accept the callback it reports actions to.
 */
package com.ximalaya.ting.android.firework.base;

public interface IFireworkPopPage {

    String FIREWORK_FRAGMENT_TAG = "pop_fragment";

    void setPopAction(PopActionCallback popAction);

}
