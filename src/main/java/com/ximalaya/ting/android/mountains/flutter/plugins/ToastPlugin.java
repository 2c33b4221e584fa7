/*
 * Shows a success, error or plain toast with the call's argument as its text. It rejects every
 * call while no activity is attached and replies not-implemented for other method names.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.widgets.CustomToast;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class ToastPlugin extends XMMethodChannel.XMMethodCallHandler{
	public static final String NAME = "XMToast";

	public ToastPlugin(PluginRegistry.Registrar registrar) {
		super(registrar);
	}

	@Override
	public void realMethodCall(MethodCall call, MethodChannel.Result result) {
		// Checked before the method name, so even unknown names get this error when there is no
		// activity.
		if (registrar.activity() == null){
			result.error("error","registrar.activity() == null",null);
			return;
		}
		// The arguments must be the message string itself, not a map, or the casts below throw
		// ClassCastException.
		Object arguments = call.arguments;
		switch (call.method){
			case "showSuccessToast":
				CustomToast.showSuccToast((String) arguments, 0);
				result.success(null);
				break;
			case "showFailToast":
				CustomToast.showErrorToast((String) arguments, 0);
				result.success(null);
				break;
			case "showToast":
				CustomToast.showNormalToast((String) arguments, 0);
				result.success(null);
				break;
			default:
				result.notImplemented();
		}
	}

	@Override
	public String getName() {
		return NAME;
	}
}
