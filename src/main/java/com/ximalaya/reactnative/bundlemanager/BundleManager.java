/*
 * Central entry point that answers bundle lookups and keeps bundles in step across several
 * sources: a debug source (debug builds only), the database of installed bundles, the preset
 * assets, an in-memory copy of the last server config and a name-keyed cache. Lookups try debug
 * first, then the database; the assets are a fallback only for the base bundle. Server syncing
 * goes through RemoteConfigManager calling back onResult, which parses the "data" array and passes
 * the remote bundles to SyncManager. The constructor reconciles the stored base bundle with the
 * preset one before any lookup.
 */
package com.ximalaya.reactnative.bundlemanager;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ximalaya.reactnative.ReactNativeEnvironment;
import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundle.LocalBundle;
import com.ximalaya.reactnative.bundlemanager.source.AssetSource;
import com.ximalaya.reactnative.bundlemanager.source.BundleStoreException;
import com.ximalaya.reactnative.bundlemanager.source.DatabaseSource;
import com.ximalaya.reactnative.bundlemanager.source.DebugSource;
import com.ximalaya.reactnative.bundlemanager.source.MemorySource;
import com.ximalaya.reactnative.bundlemanager.sync.BundleDownloader;
import com.ximalaya.reactnative.bundlemanager.sync.SyncManager;
import com.ximalaya.reactnative.bundlemanager.sync.SyncResult;
import com.ximalaya.reactnative.services.config.ConfigCallback;
import com.ximalaya.reactnative.services.config.RemoteConfigManager;
import com.ximalaya.reactnative.utils.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 管理一组bundle
 *
 */
public class BundleManager implements ConfigCallback {
    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that creation happen exactly once.
     */
    private static class InstanceHolder {
        private static final BundleManager instance = new BundleManager();
    }

    public static BundleManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Field initializers run in order before the constructor body, so appContext is already set
     * when the sources below receive it.
     */
    private Context appContext = ReactNativeEnvironment.getApplication();

    /**
     * 存储在数据库中的业务bundle资源
     */
    private BundleSource databaseSource = new DatabaseSource(appContext);

    /**
     * 预设bundle资源
     */
    private BundleSource assetSource = new AssetSource(appContext);

    /**
     * 存放在内存中的业务bundle资源
     */
    private BundleSource memorySource = new MemorySource();

    /**
     * 调试打包环境
     */
    private BundleSource debugSource;

    private BundleCache cache;

    private ConfigCallback listener;

    private BundleManager() {
        if (ReactNativeEnvironment.isDebug()) {
            debugSource = new DebugSource();
        }
        cache = new BundleCache();
        // Runs once, so a stale or unavailable stored base bundle is dropped before the first
        // getBaseBundle call.
        resolveBaseBundle();
    }

    public Bundle2 findBundle(String bundleName) {
        // 开发环境优先执行
        if (debugSource != null) {
            Bundle2 debugBundle = debugSource.findBundle(bundleName);
            if (debugBundle != null) {
                return debugBundle;
            }
        }

        // The database source answers from its own map, or queries SQLite on a miss.
        Bundle2 bundle = databaseSource.findBundle(bundleName);
        // An installed bundle that is no longer available is deleted from the cache and the
        // database and reported as missing, so callers never receive it.
        if (bundle != null && !bundle.isAvailable()) {
            removeBundle(bundleName);
            bundle = null;
        }
        return bundle;
    }

    public Bundle2 findMemoryBundle(String bundleName) {
        return memorySource.findBundle(bundleName);
    }

    public Bundle2 findAssetBundle(String bundleName) {
        return assetSource.findBundle(bundleName);
    }

    public BaseBundle2 getBaseBundle() {
        // 开发环境优先执行
        if (debugSource != null) {
            BaseBundle2 baseBundle2 = debugSource.getBaseBundle();
            if (baseBundle2 != null) {
                return baseBundle2;
            }
        }

        // For example, an unavailable stored base falls through to the preset base from assets,
        // which is returned even if it is null.
        BaseBundle2 baseBundle2 = databaseSource.getBaseBundle();
        if (baseBundle2 != null && baseBundle2.isAvailable()) {
            return baseBundle2;
        }

        return assetSource.getBaseBundle();
    }

    public boolean saveBundle(Bundle2 bundle) throws BundleStoreException {
        // A base bundle is not written to the table. It goes to the database source's preference
        // entry, and this branch always reports success.
        if (bundle != null && bundle instanceof BaseBundle2) {
            databaseSource.setBaseBundle((BaseBundle2) bundle);
            return true;
        }

        // Returns false for a null bundle or one without JSON, and throws BundleStoreException
        // when storage fails.
        return databaseSource.saveBundle(bundle);
    }

    public Bundle2 getCachedBundle(String bundleName) {
        return cache.getBundle(bundleName);
    }

    public List<Bundle2> getBundles() {
        return databaseSource.getBundles();
    }

    public void cacheBundle(Bundle2 bundle) {
        cache.putBundle(bundle);
    }

    public boolean isCached(String bundleName) {
        return cache.hasBundle(bundleName);
    }

    public void removeBundle(String bundleName) {
        // Evicts the in-memory entry first, then deletes the database row. The database source
        // drops its own map entry only if a row was actually deleted.
        cache.removeBundle(bundleName);
        databaseSource.onBundleRemoved(bundleName);
    }

    private void applyConfig(BundleConfig config) {
        BaseBundle2 baseBundle = config.getBaseBundle();
        List<Bundle2> businessBundles = config.getBusinessBundles();

        // Replaces, rather than merges, the previous server config held in memory; a null list
        // clears it.
        memorySource.setBaseBundle(baseBundle);
        memorySource.setBundles(businessBundles);
    }

    /**
     * 根据服务端返回的配置同步bundle
     */
    private void syncServerBundles() {
        JsonArray data = RemoteConfigManager.getInstance().getArray("data");
        try {
            JsonObject bundleConfig = new JsonObject();
            // Only a "business" key is set, so the parsed config's base bundle is always null here
            // and remoteBundles holds only business bundles.
            bundleConfig.add("business", data);
            BundleConfig config = new BundleConfig(bundleConfig.toString());
            applyConfig(config);

            BaseBundle2 remoteBaseBundle = config.getBaseBundle();
            List<Bundle2> remoteBundles = new ArrayList<>();
            if (remoteBaseBundle != null) {
                remoteBundles.add(remoteBaseBundle);
            }
            if (config.getBusinessBundles() != null) {
                remoteBundles.addAll(config.getBusinessBundles());
            }

            // An empty or missing data array triggers no sync.
            if (remoteBundles.size() > 0) {
                SyncManager.getInstance().syncBundles(remoteBundles);
            }
        } catch (Exception e) {
            // Any failure is only logged; onResult still notifies the listener afterwards.
            Logger2.error("---syncServerBundles---error---", e);
        }
    }

    public void removeStaleFiles(Bundle2 bundle) {
        // Deletes this bundle's version directories other than its new version and the cached one.
        databaseSource.onBundleUpdated(bundle);
    }

    public boolean installBundle(File file, Bundle2 bundle) throws Exception {
        // Short-circuit order matters: the bundle is stored only after a successful download, and
        // stale files are removed only after the store succeeds.
        if (new BundleDownloader(appContext).download(file, bundle) && saveBundle(bundle)) {
            removeStaleFiles(bundle);
            return true;
        }
        return false;
    }

    /**
     * 比较assets目录下的bundle包与DB中的bundle，当assets下的较新时进行更新
     */
    public void syncAssetBundles() {
        List<Bundle2> assetBundles = assetSource.getBundles();
        if (assetBundles != null) {
            for (Bundle2 assetBundle : assetBundles) {
                if (assetBundle == null) {
                    continue;
                }
                Bundle2 dbBundle = databaseSource.findBundle(assetBundle.getBundleName());
                // A preset that is absent from the database, or newer than the installed copy, is
                // synced with no callback. The LocalBundle cast holds because AssetSource parses
                // its config with isAsset true.
                if (dbBundle == null || assetBundle.isNewerThan(dbBundle)) {
                    // 直接将预设的bundle进行同步处理
                    SyncManager.getInstance().sync((LocalBundle) assetBundle, null, false);
                }
            }
        }
    }

    /**
     * 同步某个预设bundle，预设中不存在时回调失败
     */
    public void syncBundle(String bundleName, SyncCallback callback) {
        Bundle2 assetBundle = assetSource.findBundle(bundleName);
        if (assetBundle == null) {
            if (callback != null) {
                // Reports NOT_FOUND synchronously when no preset exists under that name.
                callback.onSyncFinished(bundleName, false, new SyncResult(SyncResult.NOT_FOUND));
            }
            return;
        }
        SyncManager.getInstance().sync((LocalBundle) assetBundle, callback, true);
    }

    /**
     * 清空内存中的缓存
     */
    public void clearCache() {
        cache.clear();
    }

    /**
     * 按服务端配置刷新bundle
     */
    public void refreshServerBundles() {
        // Leaves the registered listener untouched; onResult still notifies it if one is waiting.
        RemoteConfigManager.getInstance().requestConfig(BundleManager.this, false);
    }

    /**
     * 服务端同步
     */
    public void registerServerListener(ConfigCallback listener) {
        // Only one listener is held, so registering again replaces any listener still waiting.
        this.listener = listener;
        RemoteConfigManager.getInstance().requestConfig(BundleManager.this, true);
    }

    @Override
    public void onResult(boolean success) {
        if (success) {
            // Sync runs before the listener is notified, so the listener hears back after the
            // remote bundles were handed to SyncManager, or after a logged failure.
            syncServerBundles();
        }

        if (listener != null) {
            listener.onResult(success);
            // The listener is notified once and then dropped, so later results from
            // refreshServerBundles reach no listener.
            listener = null;
        }
    }

    /**
     * 处理Base Bundle: 数据库中的不可用或预设的较新时, 不再使用数据库中的
     */
    private void resolveBaseBundle() {
        // getBaseBundle also caches the stored value inside the database source.
        BaseBundle2 dbBase = databaseSource.getBaseBundle();
        BaseBundle2 assetBase = assetSource.getBaseBundle();

        // 如果存在预设的版本并且较新的话, 使用预设的
        if (dbBase != null && (!dbBase.isAvailable()
                || (assetBase != null && assetBase.isAvailable() && assetBase.isNewerThan(dbBase)))) {
            // Example: a stored base that is available but older than an available preset is
            // dropped here, so getBaseBundle later falls back to the preset.
            dbBase = null;
        }

        // Writing null clears the base preference entry, because SharedPreferences treats a null
        // string as a removal; a kept base is written back as its own JSON.
        databaseSource.setBaseBundle(dbBase);
    }
}
