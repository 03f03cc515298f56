/*
 * Holds a latitude and longitude and renders each as text with at most six digits after the
 * decimal point.
 */
package com.selretro.workforce.job;

public class LatLongType {

	public double latitude;

	public double longitude;

	public String getLatitudeAsString() {
		return convertToString(this.latitude);
	}

	public String getLongitudeAsString() {
		return convertToString(this.longitude);
	}

	private String convertToString(double val) {
		String str = "0";
		if (val == 0) {
			str = "0";
		} else {
			str = String.valueOf(val);
			int pos = str.indexOf(".");
			if (pos >= 0) {
				// Truncates rather than rounds: 51.5012345 gives pos 2 and becomes "51.501234".
				if (str.length() > pos + 7) {
					str = str.substring(0, pos + 7);
				}
			}
		}

		return str;
	}
}
