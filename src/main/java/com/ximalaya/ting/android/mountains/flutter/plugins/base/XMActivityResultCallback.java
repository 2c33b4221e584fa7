/*
 * Paired callbacks for activity results and permission results; each returns true when it has
 * handled the result.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.base;

import android.content.Intent;

public interface XMActivityResultCallback {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
