package com.selretro.workforce.ndr.uiconfig.widget;

import com.selretro.workforce.ndr.uiconfig.MandatoryFieldException;

/**
 * A configured input on a uiconfig page (AbstractField and its subclasses): its value, the label
 * and type written beside it, and the mandatory check run before the entity is updated.
 */
public interface UIConfigField {

	Object getValue();

	void setValue(Object value);

	/**
	 * Reports a missing mandatory value by throwing MandatoryFieldException rather than by a
	 * return value.
	 */
	void isValid() throws MandatoryFieldException;

	boolean isMandatory();

	boolean isEmpty();

	String getFieldname();

	String getLabelValue();

	String getLabelFieldname();

	String getTypeValue();

	String getTypeFieldname();
}
