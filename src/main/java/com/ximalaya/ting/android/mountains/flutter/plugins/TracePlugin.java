/*
 * Forwards tracking calls from Flutter to TraceUtils: page view, page exit, click, button click
 * and custom event. Each takes a metaId, a page, module or service identifier, and a props map of
 * strings. Every call, unknown names included, is answered with success after dispatch, so Flutter
 * cannot tell whether anything was recorded.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.utils.trace.TraceUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Map;

public class TracePlugin extends XMMethodChannel.XMMethodCallHandler{
	private static final String NAME = "XMTrace";

	public TracePlugin(PluginRegistry.Registrar registrar) {
		super(registrar);
	}

	@Override
	public void realMethodCall(MethodCall call, MethodChannel.Result result) {
		switch (call.method){
			case "pageView":
				// The casts are unchecked; a missing argument arrives as null and is passed on
				// unchanged to TraceUtils.
				pageView((String) call.argument("metaId"),(String)call.argument("currPage"),(Map<String, String>) call.argument("props"));
				break;
			case "pageExit":
				pageExit((String) call.argument("metaId"),(String)call.argument("currPage"),(Map<String, String>) call.argument("props"));
				break;
			case "click":
				// currModule is passed in the position named currPage, both here and on to
				// TraceUtils.click.
				click((String) call.argument("metaId"),(String)call.argument("currModule"),(Map<String, String>) call.argument("props"));
				break;
			case "clickButton":
				clickButton((String) call.argument("metaId"),(String)call.argument("currModule"),(Map<String, String>) call.argument("props"));
				break;
			case "event":
				// serviceId goes into the parameter named currPage and becomes the second argument
				// of customEvent.
				event((String) call.argument("metaId"),(String)call.argument("serviceId"),(Map<String, String>) call.argument("props"));
				break;
		}
		// Sits outside the switch, so it replies even when no case matched.
		result.success(null);
	}

	private void pageView(String metaId, String currPage, Map<String, String> props){
		TraceUtils.pageInit(metaId,currPage,props);
	}

	private void pageExit(String metaId, String currPage, Map<String, String> props){
		TraceUtils.pageExit(metaId,currPage,props);
	}

	private void click(String metaId, String currPage, Map<String, String> props){
		TraceUtils.click(metaId,currPage,props);
	}

	private void clickButton(String metaId, String currPage, Map<String, String> props){
		TraceUtils.clickButton(metaId,currPage,props);
	}

	private void event(String metaId, String currPage, Map<String, String> props){
		TraceUtils.customEvent(metaId,currPage,props);
	}


	@Override
	public String getName() {
		return NAME;
	}
}
