package com.ximalaya.ting.android.firework.model;

import android.text.TextUtils;

/**
 * One pop-up of a plan: its resource, where it jumps, when it may show ({@code startAt} for
 * {@code expireMilliseconds}, or after the firework {@code prevFireworkId} plus
 * {@code preDelayMilliseconds}) and an optional URL the server answers whether to show it.
 */
public class Firework extends FireworkShowInfo {
    private static boolean sChanged;

    public String httpCheckCallback;
    public long startAt;
    public long expireMilliseconds;
    public int prevFireworkId;
    public long preDelayMilliseconds;
    public String jumpUrl;
    public Resource resource;

    public static class Resource {
        public String url;
        public String md5;
        public int type;
    }

    /** The answer of the preview URL: {"firework": {...}}. */
    public static class PreviewFirework {
        public Firework firework;
    }

    public static boolean isChanged() {
        return sChanged;
    }

    public static void setChanged(boolean changed) {
        sChanged = changed;
    }

    /** A firework can show only with a resource to show. */
    public boolean isValidFirework() {
        return resource != null && !TextUtils.isEmpty(resource.url);
    }
}
