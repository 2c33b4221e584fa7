/*
 * Pools React Native instance holders so that starting a bundle can reuse an already built
 * instance. A list holds holders that each carry a business bundle, newest at the front, beside at
 * most one spare holder built with no bundle. prepare and take use up the spare. release puts a
 * holder back at the front, dropping listed holders of the same name whose bundle is the same or
 * older, and evicts from the tail beyond maxSize. trim removes holders whose bundle or base bundle
 * is out of date and rebuilds an outdated spare. All methods except destroyHolder are synchronized
 * on the pool.
 */
package com.ximalaya.reactnative.services.instance;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.MultiBundleLoader;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.shell.MainPackageConfig;
import com.facebook.react.shell.MainReactPackage;
import com.ximalaya.reactnative.ReactNativeApi;
import com.ximalaya.reactnative.ReactNativeEnvironment;
import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundlemanager.BundleManager;
import com.ximalaya.reactnative.error.ReactExceptionHandler;
import com.ximalaya.reactnative.modules.XMReactPackage;
import com.ximalaya.reactnative.utils.Logger2;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ReactInstancePool {

    /**
     * The cap is enforced only at the end of release; prepare adds to the front without checking
     * it, so the list can exceed maxSize until the next release.
     */
    private int maxSize;
    /**
     * This is a holder created with no bundle. Only ensureSpare creates it, and only when caching
     * is enabled; prepare and take hand it out and clear it.
     */
    private ReactInstanceHolder spareHolder;
    /**
     * Index 0 is the most recently prepared or released holder. Every listed holder has a non-null
     * bundle, because prepare and release add only holders that have one.
     */
    private LinkedList<ReactInstanceHolder> holders;

    public ReactInstancePool(int maxSize) {
        holders = new LinkedList<>();
        this.maxSize = maxSize;
    }

    /**
     * Repeated calls keep a single spare; nothing is built while caching is disabled.
     */
    public synchronized void ensureSpare() {
        if (ReactNativeEnvironment.isCacheEnabled() && spareHolder == null) {
            spareHolder = createHolder(null);
        }
    }

    /**
     * A null bundle only warms the spare, and a bundle already held returns early. Otherwise the
     * spare, or a fresh holder, is used up. It joins the list only for a preload bundle; for a
     * non-preload bundle it is destroyed, leaving the list unchanged and no spare behind.
     */
    public synchronized void prepare(Bundle2 bundle) {
        if (bundle == null) {
            ensureSpare();
            return;
        }

        //已经存在bundle，不需要重复准备
        for (ReactInstanceHolder holder : holders) {
            if (bundle.isSameBundle(holder.getBundle())) {
                return;
            }
        }
        // The prebuilt spare is preferred, which avoids building an instance here.
        ReactInstanceHolder holder = spareHolder;
        if (holder == null) {
            holder = createHolder(bundle);
        }
        if (bundle.isPreload()) {
            holder.setBundle(bundle);
            holders.add(0, holder);
        } else {
            destroyHolder(holder);
        }
        spareHolder = null;
    }

    /**
     * The listed holder for this bundle is removed from the list and returned, so it is out of the
     * pool until release. Example: with A listed, take(A) returns that holder, while take(B)
     * returns the spare or a new holder. B is set on it only if B is preload; otherwise the pool
     * loads no bundle into it. A null bundle skips the search and goes straight to the spare path.
     */
    public synchronized ReactInstanceHolder take(Bundle2 bundle) throws NullPointerException {
        ReactInstanceHolder instanceHolder = null;
        if (bundle != null) {
            Iterator<ReactInstanceHolder> iterator = holders.iterator();
            while (iterator.hasNext()) {
                ReactInstanceHolder holder = iterator.next();
                Bundle2 holderBundle = holder.getBundle();
                if (bundle.isSameBundle(holderBundle)) {
                    instanceHolder = holder;
                    iterator.remove();
                    break;
                }
            }
        }

        if (instanceHolder == null) {
            instanceHolder = spareHolder;
            if (instanceHolder == null) {
                instanceHolder = createHolder(null);
            }

            if (bundle != null && bundle.isPreload()) {
                // 如果传递了bundle但是spare里没有bundle，进行reload
                instanceHolder.setBundle(bundle);
            }

            // The spare is used up either way, so a new one exists only after a later ensureSpare.
            spareHolder = null;
        }

        return instanceHolder;
    }

    /**
     * The released holder goes to the front. Each listed holder with the same bundle name is
     * destroyed when isSameBundle or isNewerThan holds against it. Listed holders of that name
     * that pass neither check stay beside it. Example: releasing A v2 over a list holding A v1 and
     * B destroys the A v1 holder and leaves A v2 and then B.
     */
    public synchronized void release(ReactInstanceHolder holder) {
        try {
            if (holder != null) {
                Bundle2 bundle = holder.getBundle();
                if (bundle != null) {
                    Iterator<ReactInstanceHolder> iterator = holders.iterator();
                    while (iterator.hasNext()) {
                        ReactInstanceHolder item = iterator.next();
                        Bundle2 itemBundle = item.getBundle();

                        // 移除包名一样但版本落后的holder
                        if (bundle.getBundleName().equals(itemBundle.getBundleName())) {
                            if (bundle.isSameBundle(itemBundle) ||
                                    bundle.isNewerThan(itemBundle)) {
                                iterator.remove();
                                destroyHolder(item);
                            }
                        }
                    }

                    holders.add(0, holder);
                } else {
                    // A holder without a bundle is not kept, not even as the spare.
                    destroyHolder(holder);
                }
            }
        } finally {
            // Runs in finally, so the cap is restored even if a comparison above throws. The tail
            // holds the holders prepared or released longest ago; with maxSize 5, a sixth release
            // destroys the last one.
            while (holders.size() > maxSize) {
                ReactInstanceHolder tail = holders.removeLast();
                destroyHolder(tail);
            }
        }
    }

    /**
     * Holders removed here are dropped from the list and destroyed. A listed holder whose bundle
     * findBundle no longer returns is removed as well.
     */
    public synchronized void trim() {
        //Core Bundle过期或版本更新时，需要清理holder里的旧版本Instance
        BaseBundle2 currentBase = BundleManager.getInstance().getBaseBundle();

        // 遍历每个holder里的bundle名和本地的bundle版本，统一清理
        if (holders.size() > 0) {
            Iterator<ReactInstanceHolder> itr = holders.iterator();
            while (itr.hasNext()) {
                ReactInstanceHolder holder = itr.next();
                Bundle2 instanceBundle = holder.getBundle();
                // The base bundle comes from the holder's own bridge, so it reflects what that
                // instance loaded, not the current local base.
                BaseBundle2 instanceBase = holder.getBaseBundle();

                Bundle2 localBundle = BundleManager.getInstance()
                        .findBundle(instanceBundle.getBundleName());
                // If BundleManager has no current base bundle, every listed holder is removed.
                if (localBundle == null || localBundle.isNewerThan(instanceBundle) ||
                        currentBase == null || currentBase.isNewerThan(instanceBase)) {
                    itr.remove();
                    destroyHolder(holder);
                }
            }
        }

        if (spareHolder != null) {
            BaseBundle2 spareBase = spareHolder.getBaseBundle();
            // A spare is replaced only when a current base exists and is newer; with no current
            // base the spare is kept.
            if (currentBase != null && currentBase.isNewerThan(spareBase)) {
                destroyHolder(spareHolder);
                spareHolder = null;
                // The replacement is built only if caching is enabled, so trim can leave no spare
                // behind.
                ensureSpare();
            }
        }
    }

    /**
     * Not synchronized and only destroys: it does not remove the holder from the list or clear the
     * spare, so callers handle that themselves.
     */
    public void destroyHolder(ReactInstanceHolder holder) {
        if (holder != null) {
            holder.destroy();
        }
    }

    /**
     * Builds a fresh instance whose JS loader is a new MultiBundleLoader, with native module call
     * exceptions routed to a new handler and the UI built by ViewManagerProvider. Developer
     * support is off and the lifecycle starts at BEFORE_CREATE.
     */
    private ReactInstanceHolder createHolder(Bundle2 bundle) {
        Logger2.log("---initReactInstanceHolder---" + (bundle == null ? bundle : bundle.getBundleName()));

        MultiBundleLoader bridge = new MultiBundleLoader();

        ReactExceptionHandler exceptionHandler = new ReactExceptionHandler();

        MainPackageConfig config = new MainPackageConfig.Builder().setUseFrescoMemoryCache(false).build();

        ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                .setApplication(ReactNativeEnvironment.getApplication())
                .setJSBundleLoader(bridge)
                .addPackage(new MainReactPackage(config))
                .addPackage(new XMReactPackage())
                .setNativeModuleCallExceptionHandler(exceptionHandler)
                .setUIImplementationProvider(new ViewManagerProvider())
                .setLazyNativeModulesEnabled(ReactNativeEnvironment.isLogEnabled())
                .setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.BEFORE_CREATE);

        // Extra packages from ReactNativeApi are added after the two built-in ones, and only when
        // the list is non-empty.
        List<ReactPackage> packageList = ReactNativeApi.getReactPackages();
        if (packageList != null && packageList.size() > 0) {
            builder.addPackages(packageList);
        }

        final ReactInstanceManager instanceManager = builder.build();
        // Calls onInstanceReady on the context once it is initialized, whenever that happens after
        // the background start.
        instanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
            @Override
            public void onReactContextInitialized(ReactContext reactContext) {
                reactContext.onInstanceReady();
            }
        });

        ReactInstanceHolder instanceHolder = new ReactInstanceHolder(
                instanceManager,
                bridge,
                bundle,
                exceptionHandler);

        // Context creation starts in the background before any business bundle reaches the bridge.
        // A non-preload bundle is stored by the constructor, so getBundle returns it, but
        // setBundle is never called for it, so neither the bridge nor the handler receives it.
        instanceManager.createReactContextInBackground();

        if (bundle != null && bundle.isPreload()) {
            instanceHolder.setBundle(bundle);
        }
        return instanceHolder;
    }

}
