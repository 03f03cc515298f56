/*
 * Pairs a code with an optional description; toString shows the description, or the code when the
 * description is null.
 */
package com.selretro.workforce.ndr.uiconfig.widget;

import java.io.Serializable;

class SpinnerData implements Serializable  {

	private static final long serialVersionUID = 1L;
	String code;
	String desc;

	@Override
	public String toString() {
		if (desc != null) {
			return desc;
		} else {
			return code;
		}
	}

}
