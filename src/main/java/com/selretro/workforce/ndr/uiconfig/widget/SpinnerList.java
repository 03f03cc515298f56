/*
 * Serializable list of spinner choices, passed through intent extras between SpinnerField and its
 * picker.
 */
package com.selretro.workforce.ndr.uiconfig.widget;

import java.io.Serializable;
import java.util.ArrayList;

public class SpinnerList implements Serializable
{
    private static final long serialVersionUID = 1;
    ArrayList<SpinnerData> values = new ArrayList<>();
}
