/* Stand-in for React Native's Java host surface (its bridge is native and cannot load on the JVM). */
package com.facebook.react.devsupport.interfaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.facebook.react.ReactInstanceManager;

/** Developer menu: with no packager to reach, "Reload" rebuilds the React context. */
public class DevSupportManager {
    private final ReactInstanceManager instanceManager;
    private final boolean enabled;

    public DevSupportManager(ReactInstanceManager instanceManager, boolean enabled) {
        this.instanceManager = instanceManager;
        this.enabled = enabled;
    }

    public boolean getDevSupportEnabled() {
        return enabled;
    }

    public void showDevOptionsDialog() {
        Activity activity = instanceManager.getCurrentActivity();
        if (!enabled || activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setItems(new String[]{"Reload"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleReloadJS();
                    }
                })
                .show();
    }

    public void handleReloadJS() {
        if (enabled) {
            instanceManager.recreateReactContextInBackground();
        }
    }
}
