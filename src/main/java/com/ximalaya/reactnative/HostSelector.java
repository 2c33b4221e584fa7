/*
 * Tells the environment which of two server host pairs to use.
 */
package com.ximalaya.reactnative;

public interface HostSelector {
    boolean isProductionHost();
}
