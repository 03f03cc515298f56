package com.selretro.workforce;

import android.view.View;

/**
 * One row of a side menu: its item id, icon, text, an optional count and an optional action of
 * its own.
 */
public class MenuData {
    public int id;
    public int imgResId;
    /**
     * Shown beside the text only when above zero.
     */
    public int count;
    private String mOption;
    /**
     * Null when the row has no action of its own; hasAction() tells which.
     */
    private View.OnClickListener mAction;

    public String getOption() {
        return mOption;
    }

    public void setOption(String option) {
        mOption = option;
    }

    public boolean hasAction() {
        return mAction != null;
    }

    public View.OnClickListener getAction() {
        return mAction;
    }

    public void setAction(View.OnClickListener action) {
        mAction = action;
    }
}
