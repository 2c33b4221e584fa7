/* Stand-in for React Native's Java host surface (its bridge is native and cannot load on the JVM). */
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;

import com.facebook.react.uimanager.MeasureSpecProvider;
import com.facebook.react.uimanager.SizeMonitoringFrameLayout;

/** Root of a React app's views: attached to the instance, it asks JS to run the app in it. */
public class ReactRootView extends SizeMonitoringFrameLayout implements MeasureSpecProvider {
    private ReactInstanceManager reactInstanceManager;
    private String jsModuleName;
    private Bundle appProperties;
    private boolean isAttachedToInstance;
    private int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    private int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

    public ReactRootView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.widthMeasureSpec = widthMeasureSpec;
        this.heightMeasureSpec = heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
        startReactApplication(reactInstanceManager, moduleName, null);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
        if (this.reactInstanceManager != null) {
            throw new IllegalStateException("This root view has already been attached to a catalyst instance manager");
        }
        this.reactInstanceManager = reactInstanceManager;
        jsModuleName = moduleName;
        appProperties = initialProperties;
        if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
            reactInstanceManager.createReactContextInBackground();
        }
        if (!isAttachedToInstance) {
            isAttachedToInstance = true;
            reactInstanceManager.attachRootView(this);
        }
    }

    /** Called once the instance has given this view its root tag and asked JS to run the app. */
    public void onAttachedToReactInstance() {
    }

    public void unmountReactApplication() {
        if (reactInstanceManager != null && isAttachedToInstance) {
            reactInstanceManager.detachRootView(this);
            isAttachedToInstance = false;
        }
        reactInstanceManager = null;
    }

    public ReactInstanceManager getReactInstanceManager() {
        return reactInstanceManager;
    }

    public String getJSModuleName() {
        return jsModuleName;
    }

    public Bundle getAppProperties() {
        return appProperties;
    }

    public int getRootViewTag() {
        return getId();
    }

    @Override
    public int getWidthMeasureSpec() {
        return widthMeasureSpec;
    }

    @Override
    public int getHeightMeasureSpec() {
        return heightMeasureSpec;
    }
}
