package com.selretro.workforce.job.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.selretro.workforce.R;

/**
 * The mileage part of the travel, on-site, complete and sign-on screens: the previous reading
 * (previous_mileage) and the reading now (current_mileage), which the screen finds by id and fills
 * through MileageProgressActivity.
 */
public class MileageView extends LinearLayout {

	public MileageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Inflating with this view as root attaches the layout's children here, so the screen
		// finds previous_mileage and current_mileage through this view.
		inflate(context, R.layout.mileage_view, this);
	}
}
