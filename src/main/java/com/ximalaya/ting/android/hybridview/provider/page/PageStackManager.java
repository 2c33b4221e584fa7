/*
 * Keeps a static stack of named hybrid pages. push adds a key with a weak reference to its
 * container. popToTag first drops entries whose container is gone or fails checkLifecycle. It then
 * closes every page pushed after the latest entry for the key, and returns 0 if the key is found
 * or -1 if not.
 */
package com.ximalaya.ting.android.hybridview.provider.page;

import com.ximalaya.ting.android.hybridview.IhybridContainer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Hybrid pages that named themselves with page.setKey, oldest first.
 */
public class PageStackManager {
    /**
     * keys and containers are parallel lists; index i of each describes the same page, so they
     * must change together.
     */
    private static final List<String> keys = new ArrayList<>();
    private static final List<WeakReference<IhybridContainer>> containers = new ArrayList<>();

    static synchronized void push(String key, IhybridContainer container) {
        keys.add(key);
        containers.add(new WeakReference<>(container));
    }

    /**
     * Closes the pages opened after the one named key.
     *
     * @return 0 when the key was found, -1 otherwise
     */
    public static synchronized int popToTag(String key) {
        // Walking backwards lets removals happen without shifting indices not yet visited.
        for (int i = keys.size() - 1; i >= 0; i--) {
            IhybridContainer alive = containers.get(i).get();
            if (alive == null || !alive.checkLifecycle()) {
                containers.remove(i);
                keys.remove(i);
            }
        }
        // lastIndexOf picks the newest page with that key when a key was pushed more than once.
        int index = keys.lastIndexOf(key);
        if (index < 0) {
            return -1;
        }
        // For example, with keys a, b, c, d and key b, index is 1, so d then c are removed and
        // closed, and b stays.
        for (int i = keys.size() - 1; i > index; i--) {
            IhybridContainer container = containers.remove(i).get();
            keys.remove(i);
            if (container != null && container.checkLifecycle()) {
                container.close();
            }
        }
        return 0;
    }
}
