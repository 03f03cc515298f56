/*
 * Serializable spinner entry: a code, an optional description returned by toString, and three
 * bit-mask strings.
 */
package com.selretro.workforce.form;

import java.io.Serializable;

class SpinnerData implements Serializable {

	private static final long serialVersionUID = 1L;
	String code;
	String desc;
	String chooserMask;
	String choiceMask;
	String enablerMask;
	
	public String toString(){
		if (desc != null)
			return desc;
		else
			return code;
	}

}
