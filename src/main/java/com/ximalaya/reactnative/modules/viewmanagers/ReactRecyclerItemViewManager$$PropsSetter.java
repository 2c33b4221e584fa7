/*
 * Maps each React prop name for a recycler item view onto the matching
 * ReactRecyclerItemViewManager setter, first reading the value from the diff map with the type
 * that setter takes. setProperty handles one prop per call. getProperties reports the same names,
 * each with a type label, so the switch cases and the put calls must be changed together whenever
 * a prop is added or removed.
 */
package com.ximalaya.reactnative.modules.viewmanagers;

import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;
import com.ximalaya.reactnative.widgets.recyclerview.ReactRecyclerItemView;

import java.util.Map;

public class ReactRecyclerItemViewManager$$PropsSetter
		implements ViewManagerPropertyUpdater.ViewManagerSetter<ReactRecyclerItemViewManager, ReactRecyclerItemView> {
	@Override
	public void setProperty(ReactRecyclerItemViewManager manager, ReactRecyclerItemView view, String name, ReactStylesDiffMap props) {
		// A name with no case falls through and is ignored, so an unlisted prop is dropped without
		// error.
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
				// The 0 fallback is used when the prop is absent or null, for example after it is
				// removed from the style.
				value = props.getInt(name, 0);
				manager.setBackgroundColor(view, value);
				break;
			}
			case "bindings": {
				// Map, array and string props get no fallback value, unlike the numeric and
				// boolean cases, and go straight to the manager.
				manager.setBindings(view, props.getMap(name));
				break;
			}
			case "elevation": {
				float value;
				value = props.getFloat(name, 0.0F);
				manager.setElevation(view, value);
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
				// Opacity and both scales fall back to 1.0 rather than 0, so removing the prop
				// leaves the view fully visible and unscaled instead of hidden or collapsed.
				value = props.getFloat(name, 1.0F);
				manager.setOpacity(view, value);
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
			case "type": {
				// Only type and bindings have setters declared on ReactRecyclerItemViewManager
				// itself; the other props reach setters inherited through ViewGroupManager.
				manager.setType(view, props.getString(name));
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
		// Each label names the kind of value JS may pass; backgroundColor is labelled Color even
		// though setProperty reads it as an int.
		props.put("accessibilityComponentType", "String");
		props.put("accessibilityLabel", "String");
		props.put("accessibilityLiveRegion", "String");
		props.put("backgroundColor", "Color");
		props.put("bindings", "Map");
		props.put("elevation", "number");
		props.put("importantForAccessibility", "String");
		props.put("nativeID", "String");
		props.put("opacity", "number");
		props.put("renderToHardwareTextureAndroid", "boolean");
		props.put("rotation", "number");
		props.put("scaleX", "number");
		props.put("scaleY", "number");
		props.put("testID", "String");
		props.put("transform", "Array");
		props.put("translateX", "number");
		props.put("translateY", "number");
		props.put("type", "String");
		props.put("zIndex", "number");
	}
}
