/*
 * Holds the prebuilt item views of one view type and hands out one not currently attached to a
 * parent.
 */
package com.ximalaya.reactnative.widgets.recyclerview;

import java.util.ArrayList;

public class ItemViewPool {

    private int nextIndex;
    private ArrayList<ReactRecyclerItemView> views = new ArrayList<>();

    public ReactRecyclerItemView acquire() {
        int size = views.size();
        ReactRecyclerItemView tempView;
        // Scans round-robin from just after the last view handed out: with 3 views and nextIndex 2
        // it checks 2, 0, 1.
        for (int i = 0; i < size; i ++) {
            int index = (nextIndex + i)  % size;
            tempView = views.get(index);
            if (tempView.getParent() == null) {
                nextIndex = (index + 1) % size;
                return tempView;
            }
        }

        return null;
    }

    public int getCount() {
        return views.size();
    }

    public void add(ReactRecyclerItemView view) {
        views.add(view);
    }

}
