/*
 * Holds the immutable settings for the video cache: a Context, whether disk caching is on, memory
 * and disk size caps, and a set of substrings that keep matching URLs out of the disk cache.
 * Values are gathered in the nested Builder, which starts from defaults, and build() copies them
 * into a new config. isDiskCacheEnable(String) then decides, URL by URL, whether a video may be
 * written to disk.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * des: 缓存配置
 */

public class VideoDataSourceConfig {

    public final Context context;
    //是否开启磁盘缓存
    public final boolean isDiskCacheEnable;
    //默认最大内存缓存大小：1M
    public final long maxMemoryCacheSize;
    //默认最大磁盘缓存大小：200M
    public final long maxDiskCacheSize;
    //磁盘缓存排除的video格式
    private final Set<String> diskCacheExclude;

    public static VideoDataSourceConfig createDefault(Context context) {
        return new Builder(context).build();
    }

    private VideoDataSourceConfig(Builder builder) {
        this.context = builder.context;
        this.isDiskCacheEnable = builder.isDiskCacheEnable;
        // The exclusion set is taken by reference from the builder, and it stays null when no
        // exclusions were given.
        this.diskCacheExclude = builder.diskCacheExclude;
        this.maxMemoryCacheSize = builder.maxMemoryCacheSize;
        this.maxDiskCacheSize = builder.maxDiskCacheSize;
    }

    /**
     * 判断VideoUrl是否允许被缓存至磁盘
     *
     * @param videoUrl video的url
     */
    public boolean isDiskCacheEnable(String videoUrl) {
        //禁用缓存的话，全部不进入缓存
        if (!isDiskCacheEnable) {
            return false;
        }

        //未设置video格式的exclude规则的话，允许视频进入缓存
        if (diskCacheExclude == null) {
            return true;
        }

        //按照格式排除视频进入缓存
        String url = videoUrl.toLowerCase();
        for (String format : diskCacheExclude) {
            if (url.contains(format)) {
                return false;
            }
        }

        return true;
    }

    public static class Builder {
        private Context context;
        private boolean isDiskCacheEnable = true;
        private Set<String> diskCacheExclude;
        /**
         * The defaults are 1 × 1024 × 1024 = 1,048,576 bytes for memory and 200 × 1024 × 1024 =
         * 209,715,200 bytes for disk. Both fit in int arithmetic before widening to long.
         */
        private long maxMemoryCacheSize = 1 * 1024 * 1024;
        private long maxDiskCacheSize = 200 * 1024 * 1024;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder diskCacheEnable(boolean isDiskCacheEnable) {
            this.isDiskCacheEnable = isDiskCacheEnable;
            return this;
        }

        /**
         * Each call replaces any earlier exclusions with a new set rather than adding to them, and
         * duplicate entries collapse in the HashSet.
         */
        public Builder diskCacheExclude(String... exclude) {
            diskCacheExclude = new HashSet<>();
            diskCacheExclude.addAll(Arrays.asList(exclude));
            return this;
        }

        public Builder maxMemoryCacheSize(long maxMemoryCacheSize) {
            this.maxMemoryCacheSize = maxMemoryCacheSize;
            return this;
        }

        public Builder maxDiskCacheSize(long maxDiskCacheSize) {
            this.maxDiskCacheSize = maxDiskCacheSize;
            return this;
        }

        public VideoDataSourceConfig build() {
            return new VideoDataSourceConfig(this);
        }

    }

}
