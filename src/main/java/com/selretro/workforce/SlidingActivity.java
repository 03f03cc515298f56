package com.selretro.workforce;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.selretro.workforce.entities.DatabaseHelper;

/**
 * Base of the app's screens: the database helper, and the content set on a SlidingMenu with the
 * side menu (setBehindContentView) behind it.
 */
public abstract class SlidingActivity extends OrmLiteBaseActivity<DatabaseHelper> {
    private SlidingMenu mSlidingMenu;
    /** The screen's width in dp. */
    protected int mWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before setContentView(), so subclasses call super.onCreate() first.
        mSlidingMenu = new SlidingMenu(this);
        // In dp, not pixels; isSmall() compares it with 320.
        mWidth = getResources().getConfiguration().screenWidthDp;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mSlidingMenu.setContent(view, params);
        super.setContentView(mSlidingMenu);
    }

    public void setBehindContentView(View view) {
        mSlidingMenu.setMenu(view);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    public void toggle() {
        mSlidingMenu.toggle();
    }

    /** A screen 320dp wide or less. */
    protected boolean isSmall() {
        return mWidth <= 320;
    }
}
