/*
 * Fans out inflation reports from LayoutInflaterAgent to registered listeners, synchronously on
 * the inflating thread.
 */
package com.ximalaya.commonaspectj;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ViewInflateNotifier {

    /**
     * Copy-on-write lets listeners add or remove themselves during a notification, and that pass
     * still uses the old snapshot. Adding one listener twice notifies it twice.
     */
    private static List<ViewInflateListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(ViewInflateListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(ViewInflateListener listener) {
        listeners.remove(listener);
    }

    public static void notifyInflated(View view, int layoutId, long milliseconds) {
        for (ViewInflateListener listener : listeners) {
            listener.onInflated(view, layoutId, milliseconds);
        }
    }

    public interface ViewInflateListener {

        void onInflated(View view, int layoutId, long milliseconds);
    }
}
