/*
 * Title-bar back control that stays hidden until a caller supplies both the click action and the
 * label of the screen it returns to.
 */
package com.selretro.workforce;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The back control of the title bar, labelled with the screen it returns to.
 */
public class BackView extends LinearLayout {
    private final TextView mTxtBack;

    public BackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        mTxtBack = new TextView(context);
        mTxtBack.setTextColor(0xFFFFFFFF);
        addView(mTxtBack);
        setVisibility(View.GONE);
    }

    public void addOnClickListener(View.OnClickListener listener, String label) {
        // A label of Home shows as "< Home". Calling again replaces both the label and the
        // listener.
        mTxtBack.setText("< " + label);
        setOnClickListener(listener);
        setVisibility(View.VISIBLE);
    }
}
