package com.ximalaya.ting.android.hybridview.view;

import android.view.View;

/**
 * A menu entry of the title bar: a text and/or icon (style 1 = text, else icon), or a view of its
 * own.
 */
public class MenuItemHolder {
    public String itemTag;
    public String title;
    public String icon;
    public int style;
    public View _selfView;

    /**
     * Called when the entry is clicked; entries that act override it.
     */
    public void onMenuItemClicked() {
    }
}
