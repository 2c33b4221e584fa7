package com.ximalaya.reactnative.modules.viewmanagers;

import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;
import com.ximalaya.reactnative.widgets.recyclerview.PullToRefreshReactRecyclerView;

import java.util.Map;

/**
 * Applies one prop from a diff to the list manager by name. The case names must match the entries
 * in getProperties, and a name with no case is ignored.
 */
public class ReactRecyclerViewManager$$PropsSetter
		implements ViewManagerPropertyUpdater.ViewManagerSetter<ReactRecyclerViewManager, PullToRefreshReactRecyclerView> {
	@Override
	public void setProperty(ReactRecyclerViewManager manager, PullToRefreshReactRecyclerView viewManager, String name, ReactStylesDiffMap props) {
		switch (name) {
			case "accessibilityComponentType": {
				manager.setAccessibilityComponentType(viewManager, props.getString(name));
				break;
			}
			case "accessibilityLabel": {
				manager.setAccessibilityLabel(viewManager, props.getString(name));
				break;
			}
			case "accessibilityLiveRegion": {
				manager.setAccessibilityLiveRegion(viewManager, props.getString(name));
				break;
			}
			case "backgroundColor": {
				int value;
				value = props.getInt(name, 0);
				manager.setBackgroundColor(viewManager, value);
				break;
			}
			case "cacheSize": {
				int value;
				// A cleared cacheSize is passed as 0.
				value = props.getInt(name, 0);
				manager.setCacheSize(viewManager, value);
				break;
			}
			case "canScrollVertically": {
				boolean value;
				// A cleared canScrollVertically is passed as false.
				value = props.getBoolean(name, false);
				manager.canScrollVertically(viewManager, value);
				break;
			}
			case "data": {
				// The data array is forwarded with no default value.
				manager.setData(viewManager, props.getArray(name));
				break;
			}
			case "elevation": {
				float value;
				value = props.getFloat(name, 0.0F);
				manager.setElevation(viewManager, value);
				break;
			}
			case "enablePullToRefresh": {
				boolean value;
				// A cleared enablePullToRefresh is passed as false, which sets the mode back to
				// DISABLED.
				value = props.getBoolean(name, false);
				manager.enablePullToRefresh(viewManager, value);
				break;
			}
			case "importantForAccessibility": {
				manager.setImportantForAccessibility(viewManager, props.getString(name));
				break;
			}
			case "nativeID": {
				manager.setNativeId(viewManager, props.getString(name));
				break;
			}
			case "opacity": {
				float value;
				// Opacity and scale fall back to 1.0, while rotation, translation, elevation and
				// zIndex fall back to 0.0. Either way, clearing a prop returns the view to its
				// untransformed state.
				value = props.getFloat(name, 1.0F);
				manager.setOpacity(viewManager, value);
				break;
			}
			case "pullLabel": {
				manager.setPullLabel(viewManager, props.getString(name));
				break;
			}
			case "refreshingColor": {
				int value;
				// This default must equal the defaultInt on the manager's refreshingColor prop
				// (-7829368). Otherwise a cleared prop and a never-set prop would produce
				// different colors.
				value = props.getInt(name, -7829368);
				manager.refreshingColor(viewManager, value);
				break;
			}
			case "refreshingLabel": {
				manager.setRefreshingLabel(viewManager, props.getString(name));
				break;
			}
			case "releaseLabel": {
				manager.setReleaseLabel(viewManager, props.getString(name));
				break;
			}
			case "renderToHardwareTextureAndroid": {
				boolean value;
				value = props.getBoolean(name, false);
				manager.setRenderToHardwareTexture(viewManager, value);
				break;
			}
			case "rotation": {
				float value;
				value = props.getFloat(name, 0.0F);
				manager.setRotation(viewManager, value);
				break;
			}
			case "scaleX": {
				float value;
				value = props.getFloat(name, 1.0F);
				manager.setScaleX(viewManager, value);
				break;
			}
			case "scaleY": {
				float value;
				value = props.getFloat(name, 1.0F);
				manager.setScaleY(viewManager, value);
				break;
			}
			case "showRefreshText": {
				boolean value;
				// A cleared showRefreshText is passed as false.
				value = props.getBoolean(name, false);
				manager.setShowRefreshText(viewManager, value);
				break;
			}
			case "testID": {
				manager.setTestId(viewManager, props.getString(name));
				break;
			}
			case "transform": {
				manager.setTransform(viewManager, props.getArray(name));
				break;
			}
			case "translateX": {
				float value;
				value = props.getFloat(name, 0.0F);
				manager.setTranslateX(viewManager, value);
				break;
			}
			case "translateY": {
				float value;
				value = props.getFloat(name, 0.0F);
				manager.setTranslateY(viewManager, value);
				break;
			}
			case "typeKey": {
				manager.setTypeKey(viewManager, props.getString(name));
				break;
			}
			case "zIndex": {
				float value;
				value = props.getFloat(name, 0.0F);
				manager.setZIndex(viewManager, value);
				break;
			}
		}
	}

	/**
	 * Type names listed here must match the setter cases above. "Color" and "number" mark numeric
	 * props, and "Array" and "Map" are passed through unchanged.
	 */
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
