/*
 * Reads the preset bundle config packaged in the app's assets at rn/rnconfig and serves its base
 * and business bundles read-only. The config is parsed lazily on first access with isAsset true,
 * so its entries are AssetBaseBundle and LocalBundle. All write and notification methods do
 * nothing, and saveBundle returns false.
 */
package com.ximalaya.reactnative.bundlemanager.source;

import android.content.Context;
import android.text.TextUtils;

import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundlemanager.BundleConfig;
import com.ximalaya.reactnative.bundlemanager.BundleSource;
import com.ximalaya.reactnative.utils.IoUtils;
import com.ximalaya.reactnative.utils.Logger2;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * 存放在assets目录中的bundle
 *
 */
public class AssetSource implements BundleSource {
    /**
     * 资源读取类对象
     */
    private Context          appContext;

    /**
     * Null until the first successful parse. A failed parse leaves it null, so the next access
     * reads the asset again.
     */
    private BundleConfig config;

    public AssetSource(Context context) {
        // Holds the application context rather than the context passed in.
        appContext = context.getApplicationContext();
    }

    @Override
    public BaseBundle2 getBaseBundle() {
        loadConfig();
        return config != null ? config.getBaseBundle() : null;
    }

    @Override
    public List<Bundle2> getBundles() {
        loadConfig();
        return config != null ? config.getBusinessBundles() : null;
    }

    @Override
    public Bundle2 findBundle(String bundleName) {
        if (TextUtils.isEmpty(bundleName)) {
            return null;
        }

        // Linear scan over the parsed list; the first name match wins.
        List<Bundle2> bundles = getBundles();
        if (bundles != null) {
            for (Bundle2 bundle : bundles) {
                if (bundleName.equals(bundle.getBundleName())) {
                    return bundle;
                }
            }
        }

        return null;
    }

    private void loadConfig() {
        if (config == null) {
            config = parseAssetConfig();
        }
    }

    private BundleConfig parseAssetConfig() {
        /*-------------------- parse bundle from assets config start-----------------------*/
        String configPath = "rn" + File.separator + "rnconfig";
        InputStream is = null;
        try {
            is = appContext.getAssets().open(configPath);
            // isAsset true makes the parsed entries asset-side types, which BundleManager relies
            // on when it casts them to LocalBundle.
            return new BundleConfig(IoUtils.readString(is), true);
        } catch (Exception e) {
            // A missing asset, a read error and malformed JSON all end here and yield null.
            Logger2.error("preset config parse failed!", e);
        } finally {
            // Runs on success and failure alike; is may still be null if open threw.
            IoUtils.close(is);
        }

        return null;
        /*-------------------- parse bundle from assets config end-----------------------*/
    }

    @Override
    public void setBaseBundle(BaseBundle2 baseBundle) {}

    @Override
    public void setBundles(List<Bundle2> bundles) {}

    @Override
    public boolean saveBundle(Bundle2 bundle) {
        /**
         * 预设的不保存
         */
        return false;
    }

    @Override
    public void onBundleUpdated(Bundle2 bundle) {}

    @Override
    public void onBundleRemoved(String bundleName) {}
}
