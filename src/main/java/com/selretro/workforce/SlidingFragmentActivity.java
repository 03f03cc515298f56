/*
 * The AppCompatActivity counterpart of SlidingActivity, which manages the ORMLite helper itself.
 * The helper is taken in onCreate before super.onCreate, so fragments restored during
 * super.onCreate can already call getHelper. It is released in onDestroy. Content views go into
 * the SlidingMenu's front layer and the menu view into the layer behind it.
 */
package com.selretro.workforce;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.selretro.workforce.entities.DatabaseHelper;

/**
 * Base of the app's fragment screens: the database helper, and the content set on a SlidingMenu
 * with the side menu (setBehindContentView) behind it.
 */
public abstract class SlidingFragmentActivity extends AppCompatActivity {
    private SlidingMenu mSlidingMenu;
    private DatabaseHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OpenHelperManager.releaseHelper();
        // Cleared after release, so getHelper returns null once the activity is destroyed.
        mHelper = null;
    }

    public DatabaseHelper getHelper() {
        return mHelper;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mSlidingMenu.setContent(view, params);
        // The SlidingMenu, not the given view, becomes the activity's content; a later
        // setContentView replaces only the content layer.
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
}
