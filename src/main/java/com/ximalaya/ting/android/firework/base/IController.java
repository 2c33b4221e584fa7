/*
 * Contract for a popup controller that shows and hides the popup on an Activity or Fragment,
 * reports its state, handles back presses, and receives PopActionCallback events.
 */
package com.ximalaya.ting.android.firework.base;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.ximalaya.ting.android.firework.FireworkApi;

public interface IController extends PopActionCallback {

    void show(Activity activity, FireworkApi.CheckingInfo checkingInfo);

    void show(Fragment fragment, FireworkApi.CheckingInfo checkingInfo);

    void hide(Activity activity);

    void hide(Fragment fragment);

    boolean isShowing();

    boolean isOpen();

    boolean onBackPressed(Activity activity);

}
