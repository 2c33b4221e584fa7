package com.ximalaya.ting.android.firework.dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/** A dialog fragment that may be shown after the activity saved its state. */
public class FireworkBaseDialogFragment extends DialogFragment {

    public interface OnBackKeyPressed {
        void onBackPress();
    }

    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }
}
