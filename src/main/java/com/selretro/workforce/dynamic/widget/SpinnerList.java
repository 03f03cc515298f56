/*
 * Serializable wrapper for a field's options, so the whole list can travel in an intent bundle.
 */
package com.selretro.workforce.dynamic.widget;

import java.io.Serializable;
import java.util.ArrayList;

public class SpinnerList implements Serializable {
    private static final long serialVersionUID = 1L;
    ArrayList<SpinnerData> values = new ArrayList<SpinnerData>();  
}
