/* Stand-in for React Native's Java surface (its bridge is native and cannot load on the JVM). */
package com.facebook.react.modules.core;

public interface PermissionAwareActivity {

    /** Hosts that are no activity (the container's fragments) need not answer this. */
    default int checkPermission(String permission, int pid, int uid) {
        throw new UnsupportedOperationException("checkPermission");
    }

    /** Hosts that are no activity (the container's fragments) need not answer this. */
    default int checkSelfPermission(String permission) {
        throw new UnsupportedOperationException("checkSelfPermission");
    }

    boolean shouldShowRequestPermissionRationale(String permission);

    void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
