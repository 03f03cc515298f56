package com.selretro.workforce;

import android.view.View;

/**
 * The screen that owns a side menu: it handles a chosen item and tells which row a view is on.
 */
public interface MenuSelector {
    /**
     * Called with the row the user chose from the side menu.
     */
    void menuOptionSelected(MenuData menuData);

    int getPositionForView(View view);
}
