/*
 * Contract for a menu view: its layout ids, showing it, and the header title's text and color.
 */
package com.ximalaya.ting.android.mountains.pages.dialog;

public interface IMenuTask {
    interface IMenuView {
        int getLayoutId();

        int getListItemLayoutId();

        void show();

        void setTitleColor(int color);

        void setHeaderTitle(String title);
    }
}
