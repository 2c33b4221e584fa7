/*
 * Routes each incoming prop name for the pull-to-refresh recycler view to the matching
 * ReactRecyclerViewManager method, converting the raw diff-map value to an int, float, boolean,
 * string, map or array first. Besides the common view props, it carries the list content (data,
 * typeKey, cacheSize), scroll control, and the pull-to-refresh labels and color. getProperties
 * lists the same names with type labels, and the two lists must change together.
 */
package com.ximalaya.reactnative.modules.viewmanagers;

import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;
import com.ximalaya.reactnative.widgets.recyclerview.PullToRefreshReactRecyclerView;

import java.util.Map;

public class ReactRecyclerViewManager$$PropsSetter
		implements ViewManagerPropertyUpdater.ViewManagerSetter<ReactRecyclerViewManager, PullToRefreshReactRecyclerView> {
	@Override
	public void setProperty(ReactRecyclerViewManager manager, PullToRefreshReactRecyclerView view, String name, ReactStylesDiffMap props) {
		// Names outside these cases are ignored without error.
		switch (name) {
			case "accessibilityComponentType": {
				manager.setAccessibilityComponentType(view, props.getString(name));
				break;
			}
			case "accessibilityLabel": {
				manager.setAccessibilityLabel(view, props.getString(name));
				break;
			}
			case "accessibilityLiveRegion": {
				manager.setAccessibilityLiveRegion(view, props.getString(name));
				break;
			}
			case "backgroundColor": {
				int value;
				value = props.getInt(name, 0);
				manager.setBackgroundColor(view, value);
				break;
			}
			case "cacheSize": {
				int value;
				// A missing cacheSize arrives as 0 and is passed unchanged to the view's
				// setCacheSize.
				value = props.getInt(name, 0);
				manager.setCacheSize(view, value);
				break;
			}
			case "canScrollVertically": {
				boolean value;
				value = props.getBoolean(name, false);
				manager.canScrollVertically(view, value);
				break;
			}
			case "data": {
				// Unlike the typed cases, data is passed as a ReadableArray with no fallback, and
				// the view's setData decides how to read it.
				manager.setData(view, props.getArray(name));
				break;
			}
			case "elevation": {
				float value;
				value = props.getFloat(name, 0.0F);
				manager.setElevation(view, value);
				break;
			}
			case "enablePullToRefresh": {
				boolean value;
				// A removed enablePullToRefresh reads as false, which the manager turns into
				// Mode.DISABLED, the same mode a new view starts in.
				value = props.getBoolean(name, false);
				manager.enablePullToRefresh(view, value);
				break;
			}
			case "importantForAccessibility": {
				manager.setImportantForAccessibility(view, props.getString(name));
				break;
			}
			case "nativeID": {
				manager.setNativeId(view, props.getString(name));
				break;
			}
			case "opacity": {
				float value;
				value = props.getFloat(name, 1.0F);
				manager.setOpacity(view, value);
				break;
			}
			case "pullLabel": {
				manager.setPullLabel(view, props.getString(name));
				break;
			}
			case "refreshingColor": {
				int value;
				// This fallback must equal the defaultInt on the manager's refreshingColor
				// @ReactProp, so that clearing the prop gives the same value the view receives by
				// default.
				value = props.getInt(name, -7829368);
				// The manager method is named refreshingColor, without a set prefix, so renaming
				// it means editing both this call and the manager.
				manager.refreshingColor(view, value);
				break;
			}
			case "refreshingLabel": {
				manager.setRefreshingLabel(view, props.getString(name));
				break;
			}
			case "releaseLabel": {
				manager.setReleaseLabel(view, props.getString(name));
				break;
			}
			case "renderToHardwareTextureAndroid": {
				boolean value;
				value = props.getBoolean(name, false);
				manager.setRenderToHardwareTexture(view, value);
				break;
			}
			case "rotation": {
				float value;
				value = props.getFloat(name, 0.0F);
				manager.setRotation(view, value);
				break;
			}
			case "scaleX": {
				float value;
				value = props.getFloat(name, 1.0F);
				manager.setScaleX(view, value);
				break;
			}
			case "scaleY": {
				float value;
				value = props.getFloat(name, 1.0F);
				manager.setScaleY(view, value);
				break;
			}
			case "showRefreshText": {
				boolean value;
				value = props.getBoolean(name, false);
				manager.setShowRefreshText(view, value);
				break;
			}
			case "testID": {
				manager.setTestId(view, props.getString(name));
				break;
			}
			case "transform": {
				manager.setTransform(view, props.getArray(name));
				break;
			}
			case "translateX": {
				float value;
				value = props.getFloat(name, 0.0F);
				manager.setTranslateX(view, value);
				break;
			}
			case "translateY": {
				float value;
				value = props.getFloat(name, 0.0F);
				manager.setTranslateY(view, value);
				break;
			}
			case "typeKey": {
				manager.setTypeKey(view, props.getString(name));
				break;
			}
			case "zIndex": {
				float value;
				value = props.getFloat(name, 0.0F);
				manager.setZIndex(view, value);
				break;
			}
		}
	}

	@Override
	public void getProperties(Map<String, String> props) {
		props.put("accessibilityComponentType", "String");
		props.put("accessibilityLabel", "String");
		props.put("accessibilityLiveRegion", "String");
		props.put("backgroundColor", "Color");
		props.put("cacheSize", "number");
		props.put("canScrollVertically", "boolean");
		props.put("data", "Array");
		props.put("elevation", "number");
		props.put("enablePullToRefresh", "boolean");
		props.put("importantForAccessibility", "String");
		props.put("nativeID", "String");
		props.put("opacity", "number");
		props.put("pullLabel", "String");
		// Like backgroundColor, refreshingColor is labelled Color but read above as a plain int.
		props.put("refreshingColor", "Color");
		props.put("refreshingLabel", "String");
		props.put("releaseLabel", "String");
		props.put("renderToHardwareTextureAndroid", "boolean");
		props.put("rotation", "number");
		props.put("scaleX", "number");
		props.put("scaleY", "number");
		props.put("showRefreshText", "boolean");
		props.put("testID", "String");
		props.put("transform", "Array");
		props.put("translateX", "number");
		props.put("translateY", "number");
		props.put("typeKey", "String");
		props.put("zIndex", "number");
	}
}
