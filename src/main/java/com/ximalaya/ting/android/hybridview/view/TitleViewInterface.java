/*
 * Declares what a hybrid page can ask of its title bar: hiding it, the home and close buttons,
 * menu entries passed as MenuItemHolder and addressed by a tag string, the title, the progress bar
 * and the content view. The nested callback type lets a page replace the close action.
 */
package com.ximalaya.ting.android.hybridview.view;

import android.view.View;
import android.widget.ProgressBar;

/**
 * The title bar of a hybrid page.
 */
public interface TitleViewInterface {
    int hideTitle(int hide, int layoutResId);

    void getLocationInWindow(int[] location);

    void setHomeButtonEnable(boolean enable);

    void setDisplayHomeAsUpEnabled(boolean value);

    void addActioneMenu(MenuItemHolder item);

    MenuItemHolder getActionMenu(String itemTag);

    void removeActionMenu(String itemTag);

    void removeAllActionMenu();

    void updateActionBar();

    void addTagList(View tagList);

    void setTitle(String title);

    View titleView();

    View getContentView();

    void setTitleViewVisible(boolean visible);

    ProgressBar getProgressBar();

    void setShowClose();

    void hideShowClose();

    View closeView();

    void setContentView(View view);

    /**
     * Set as the close button's tag, it replaces the default close.
     */
    interface ReplaceCloseBtnClick {
        void click();
    }
}
