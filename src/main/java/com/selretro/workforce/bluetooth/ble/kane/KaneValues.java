package com.selretro.workforce.bluetooth.ble.kane;

import java.util.HashMap;
import java.util.Map;

/**
 * One set of readings from the analyser, by name. The analyser sends them as text lines of
 * name=value; a line without '=' is ignored.
 */
public class KaneValues {
	private Map<String, String> mValues = new HashMap<String, String>();

	KaneValues(String text) {
		// Lines split at CR, LF or ';'. eq > 0 also skips a line starting with '='. A repeated
		// name keeps its last value.
		for (String line : text.split("[\r\n;]+")) {
			int eq = line.indexOf('=');
			if (eq > 0) {
				mValues.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
	}

	/** The reading of that name, or null when the analyser did not send it. */
	public String getValue(String name) {
		return mValues.get(name);
	}
}
