/* Stand-in for React Native's Java surface (its bridge is native and cannot load on the JVM). */
package com.facebook.react.modules.core;

public interface PermissionListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
