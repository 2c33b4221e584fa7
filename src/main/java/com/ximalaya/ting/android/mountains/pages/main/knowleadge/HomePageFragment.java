/*
 * Flutter-backed fragment whose only change is reporting its bar as translucent.
 */
package com.ximalaya.ting.android.mountains.pages.main.knowleadge;

import com.ximalaya.ting.android.mountains.flutter.base.FlutterFragment;

public class HomePageFragment extends FlutterFragment {
    @Override
    public boolean isBarTranslucent() {
        return true;
    }
}
