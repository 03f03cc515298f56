/*
 * Serializable wrapper of SpinnerData entries so the list can travel in an Intent extra.
 */
package com.selretro.workforce.form;

import java.io.Serializable;
import java.util.ArrayList;

public class SpinnerList implements Serializable {

	private static final long serialVersionUID = 1L;
	ArrayList<SpinnerData> values = new ArrayList<SpinnerData>();
	
}
