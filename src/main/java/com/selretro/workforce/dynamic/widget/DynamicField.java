/*
 * Contract shared by these dynamic form widgets for reading and writing values, validating them
 * and reporting mandatory and empty state.
 */
package com.selretro.workforce.dynamic.widget;

import com.selretro.workforce.dynamic.MandatoryFieldException;

public interface DynamicField {
	public Object getValue();
	public void setValue(Object o);
	public void isValid() throws MandatoryFieldException;
	public boolean isMandatory();
	public boolean isEmpty();
}
