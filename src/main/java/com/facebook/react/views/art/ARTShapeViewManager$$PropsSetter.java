/*
 * Plugs ARTShapeViewManager into the property-update interface, but handles no properties at all.
 */
package com.facebook.react.views.art;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerPropertyUpdater;
import com.facebook.react.uimanager.ReactStylesDiffMap;

import java.util.Map;

public class ARTShapeViewManager$$PropsSetter implements ViewManagerPropertyUpdater.ViewManagerSetter<ARTShapeViewManager, View> {
	/**
	 * Ignores every name and value, so neither the manager nor the view changes.
	 */
	@Override
	public void setProperty(ARTShapeViewManager manager, View view, String name, ReactStylesDiffMap value) {
		
	}

	/**
	 * Leaves out exactly as passed in, so no properties are reported.
	 */
	@Override
	public void getProperties(Map<String, String> out) {
		
	}
}
