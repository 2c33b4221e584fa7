package com.ximalaya.ting.android.opensdk.auth.component;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * State that the sign-in browser carries across its Activity's save and restore.
 */
public abstract class BaseAuthComponent {
    protected Context context;

    public BaseAuthComponent(Context context) {
        this.context = context.getApplicationContext();
    }

    protected abstract void restoreState(Bundle savedInstanceState);

    protected abstract void saveState(Bundle outState);

    public abstract void onBrowserClosed(Activity activity);
}
