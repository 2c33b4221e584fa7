/* Stand-in for React Native's Java surface (its bridge is native and cannot load on the JVM). */
package com.facebook.react.modules.fresco;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/** "FrescoModule": starts Fresco (the served library) for the app's images when the instance starts. */
public class FrescoModule extends ReactContextBaseJavaModule {
    private final boolean useMemoryCache;

    public FrescoModule(ReactApplicationContext reactContext, boolean useMemoryCache) {
        super(reactContext);
        this.useMemoryCache = useMemoryCache;
    }

    @Override
    public String getName() {
        return "FrescoModule";
    }

    @Override
    public void initialize() {
        super.initialize();
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(getReactApplicationContext().getApplicationContext(),
                    ImagePipelineConfig.newBuilder(getReactApplicationContext().getApplicationContext()).build());
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        if (!useMemoryCache && Fresco.hasBeenInitialized()) {
            Fresco.getImagePipeline().clearMemoryCaches();
        }
    }
}
