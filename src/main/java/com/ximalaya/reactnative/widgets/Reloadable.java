/*
 * Single-method contract; XMReactView implements it to rebuild and reload its page.
 */
package com.ximalaya.reactnative.widgets;

public interface Reloadable {
    /**
     * 重新加载页面
     */
    void reload();
}
