package com.ximalaya.ting.android.hybridview;

/**
 * Marks classes whose names and members must stay as written (they are found by name).
 */
public interface NoProguard {
}
