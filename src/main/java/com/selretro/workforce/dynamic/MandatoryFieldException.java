/*
 * Checked exception that field-update callers must handle; each constructor passes its message and
 * cause straight to Exception.
 */
package com.selretro.workforce.dynamic;

public class MandatoryFieldException extends Exception  {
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
