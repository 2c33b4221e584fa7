package com.ximalaya.reactnative.context;

import android.os.Bundle;

/**
 * The bundle an activity opens and the extras handed to it.
 */
public class LaunchParams {
    public final String bundleName;
    public final Bundle extras;

    public LaunchParams(String bundleName, Bundle extras) {
        this.bundleName = bundleName;
        this.extras = extras;
    }
}
