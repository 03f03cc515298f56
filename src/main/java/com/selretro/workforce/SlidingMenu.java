/*
 * A FrameLayout with two stacked layers. The content fills the whole view, and a menu panel 4/5 of
 * the screen width, pinned to the start edge, sits above it and is shown or hidden by toggle. The
 * menu starts GONE; isMenuShowing reads that visibility, and toggle flips it.
 */
package com.selretro.workforce;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A screen's content with a side menu behind it: toggle() slides the menu in over the left of the
 * content and out again.
 */
public class SlidingMenu extends FrameLayout {
    private final FrameLayout mAbove;
    private final FrameLayout mBehind;

    public SlidingMenu(Context context) {
        super(context);
        mAbove = new FrameLayout(context);
        mBehind = new FrameLayout(context);
        mBehind.setBackgroundColor(getResources().getColor(R.color.title_bar));
        // Clickable so that touches on the open menu's background are taken by the menu instead of
        // reaching the content beneath it.
        mBehind.setClickable(true);
        mBehind.setVisibility(View.GONE);
        // Measured in pixels, with integer division rounding down; for example, a 1080-pixel-wide
        // display gives an 864-pixel menu.
        int width = getResources().getDisplayMetrics().widthPixels * 4 / 5;
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added second, so it is drawn above mAbove.
        addView(mBehind, new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.START));
    }

    void setContent(View view, ViewGroup.LayoutParams params) {
        mAbove.removeAllViews();
        mAbove.addView(view, params);
    }

    void setMenu(View view) {
        mBehind.removeAllViews();
        mBehind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public boolean isMenuShowing() {
        return mBehind.getVisibility() == View.VISIBLE;
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        mBehind.setVisibility(isMenuShowing() ? View.GONE : View.VISIBLE);
    }
}
