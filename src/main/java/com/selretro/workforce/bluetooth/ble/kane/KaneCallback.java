package com.selretro.workforce.bluetooth.ble.kane;

/**
 * What a KaneAnalyser reports back to the screen that drives it. The calls may come from a
 * Bluetooth thread, not the UI thread.
 */
public interface KaneCallback {

	/** A message for the user. */
	void show(String msg);

	/** The scan for an analyser has ended, found or not. */
	void scanStopped();

	/** Titles and enables the connect button (connect true) or the request button (false). */
	void enableButton(boolean connect, String title);

	/** Titles and disables the connect button (connect true) or the request button (false). */
	void disableButton(boolean connect, String title);

	/** A set of readings has arrived from the analyser. */
	void setData(KaneValues values);
}
