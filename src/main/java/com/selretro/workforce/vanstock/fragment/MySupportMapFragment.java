package com.selretro.workforce.vanstock.fragment;

import android.os.Bundle;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A {@link SupportMapFragment} that is retained across configuration changes.
 */
public class MySupportMapFragment extends SupportMapFragment {

	/**
	 * A tag for logging.
	 */
	private static final String TAG = "MySupportMapFragment";

	/**
	 * @see com.google.android.gms.maps.SupportMapFragment#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance( true );
	}
}
