/*
 * Completes a Flutter MethodChannel result with the boolean given to call, turning a permission
 * request outcome into the reply for the Dart side.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;

import io.flutter.plugin.common.MethodChannel;

public final class PermissionResultCallback implements XMMethodChannel.RequestPermissonsCallback {

    private final MethodChannel.Result result;

    public PermissionResultCallback(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public final void call(boolean isSuccess) {
        result.success(isSuccess);
    }
}
