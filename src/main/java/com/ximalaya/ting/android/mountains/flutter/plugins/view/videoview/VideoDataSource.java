/*
 * A process-wide singleton that holds the video cache configuration and passes events on to
 * registered listeners: changes to mobile-network permission, permission requests, token expiry
 * and URL replacements. init must run before getConfig or getCacheDir is used. Registration and
 * the permission broadcasts are synchronized on the instance, while tokenExpired and updateUrl
 * copy their listener set under the lock and call the listeners outside it.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 视频数据源管理
 */
public class VideoDataSource {

    /**
     * Null until init is called.
     */
    private VideoDataSourceConfig mConfig;
    private boolean mAllowMobileNetwork;
    private Set<OnAllowMobileNetworkListener> mOnAllowMobileNetworkListeners;
    private Set<OnRequestAllowMobileNetworkListener> mOnRequestAllowMobileNetworkListeners;
    private Set<OnTokenExpiredListener> mOnTokenExpiredListeners;
    private Set<UpdateUrlListener> mUpdateUrlListeners;


    public VideoDataSource() {
        mAllowMobileNetwork = false;
        mOnAllowMobileNetworkListeners = new HashSet<>();
        mOnRequestAllowMobileNetworkListeners = new HashSet<>();
        mOnTokenExpiredListeners = new HashSet<>();
        mUpdateUrlListeners = new HashSet<>();
    }

    /**
     * The holder class is initialized on the first getInstance call, and the JVM's class
     * initialization rules make that lazy creation thread-safe.
     */
    private static class Holder {
        final static VideoDataSource INSTANCE = new VideoDataSource();
    }

    public static VideoDataSource getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 初始化
     *
     * @param config 配置
     * @see VideoDataSourceConfig
     */
    public void init(VideoDataSourceConfig config) {
        mConfig = config;
    }

    /**
     * 获取配置
     * @return 配置
     */
    public VideoDataSourceConfig getConfig() {
        return mConfig;
    }

    /**
     * 获取缓存目录
     */
    public File getCacheDir() {
        // Uses the configured context's external cache directory and creates its "video"
        // subdirectory on demand.
        File dir = mConfig.context.getExternalCacheDir();
        File videoDir = new File(dir, "video");
        if (!videoDir.exists() || !videoDir.isDirectory()) {
            videoDir.mkdirs();
        }
        return videoDir;
    }

    /**
     * 是否允许移动网络
     */
    public boolean isAllowMobileNetwork() {
        return mAllowMobileNetwork;
    }

    /**
     * 设置是否允许移动网络
     *
     * @param allow boolean
     */
    public synchronized void setAllowMobileNetwork(boolean allow) {
        // Listeners run while the set is being iterated under the lock, so a callback must not add
        // or remove allow-network listeners.
        mAllowMobileNetwork = allow;
        for (OnAllowMobileNetworkListener listener : mOnAllowMobileNetworkListeners) {
            listener.onAllowMobileNetwork(allow);
        }
    }

    /**
     * 添加是否允许移动网络回调
     *
     * @param l 回调
     */
    public synchronized void addOnAllowMobileNetworkListener(OnAllowMobileNetworkListener l) {
        // The sets are HashSets, so registering the same listener twice has no effect.
        mOnAllowMobileNetworkListeners.add(l);
    }

    /**
     * 移除是否允许移动网络回调
     *
     * @param l 回调
     */
    public synchronized void removeOnAllowMobileNetworkListener(OnAllowMobileNetworkListener l) {
        mOnAllowMobileNetworkListeners.remove(l);
    }

    /**
     * 添加请求允许移动网络回调
     *
     * @param l 回调
     */
    public synchronized void addOnRequestAllowMobileNetworkListener(OnRequestAllowMobileNetworkListener l) {
        mOnRequestAllowMobileNetworkListeners.add(l);
    }

    /**
     * 移除请求允许移动网络回调
     *
     * @param l 回调
     */
    public synchronized void removeOnRequestAllowMobileNetworkListener(OnRequestAllowMobileNetworkListener l) {
        mOnRequestAllowMobileNetworkListeners.remove(l);
    }

    /**
     * 请求允许移动网络
     */
    public synchronized void requestAllowMobileNetwork() {
        for (OnRequestAllowMobileNetworkListener listener : mOnRequestAllowMobileNetworkListeners) {
            listener.onRequestAllowMobileNetwork();
        }
    }

    public synchronized void addOnTokenExpiredListener(OnTokenExpiredListener l) {
        mOnTokenExpiredListeners.add(l);
    }

    public synchronized void removeOnTokenExpiredListener(OnTokenExpiredListener l) {
        mOnTokenExpiredListeners.remove(l);
    }

    public void tokenExpired() {
        Set<OnTokenExpiredListener> listeners;
        synchronized (this) {
            // The copy lets callbacks register or unregister, and no listener runs while the lock
            // is held.
            listeners = new HashSet<>(mOnTokenExpiredListeners);
        }
        for (OnTokenExpiredListener listener : listeners) {
            listener.onTokenExpired();
        }
    }

    public synchronized void addUpdateUrlListener(UpdateUrlListener l) {
        mUpdateUrlListeners.add(l);
    }

    public synchronized void removeUpdateUrlListener(UpdateUrlListener l) {
        mUpdateUrlListeners.remove(l);
    }

    /**
     * Every subscribed MediaDataSource receives the same URL, so all live sources switch to it.
     */
    public void updateUrl(String url) {
        Set<UpdateUrlListener> listeners;
        synchronized (this) {
            listeners = new HashSet<>(mUpdateUrlListeners);
        }
        for(UpdateUrlListener listener : listeners) {
            listener.updateUrl(url);
        }
    }

    /**
     * 是否允许移动网络回调
     */
    public interface OnAllowMobileNetworkListener {

        /**
         * 是否允许移动网络
         *
         * @param allow boolean
         */
        void onAllowMobileNetwork(boolean allow);
    }

    /**
     * 请求允许移动网络回调
     */
    public interface OnRequestAllowMobileNetworkListener {

        void onRequestAllowMobileNetwork();
    }

    /**
     * token过期
     */
    public interface OnTokenExpiredListener {

        /**
         * 已经过期
         */
        void onTokenExpired();
    }


    public interface UpdateUrlListener {

        /**
         * 更新url
         *
         * @param url 新的url
         */
        void updateUrl(String url);
    }
}
