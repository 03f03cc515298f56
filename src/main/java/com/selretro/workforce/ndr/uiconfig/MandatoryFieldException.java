/*
 * Checked exception declared by the fragments' and activity's updateFields, with the four standard
 * Exception constructors.
 */
package com.selretro.workforce.ndr.uiconfig;

public class MandatoryFieldException extends Exception {

	private static final long serialVersionUID = 1L;

	public MandatoryFieldException() {
		super();
	}
	
	public MandatoryFieldException(String message) {
		super(message);
	}

	public MandatoryFieldException(Throwable cause) {
		super(cause);
	}
	
	public MandatoryFieldException(String message, Throwable cause) {
		super(message, cause);
	}
}
