package com.selretro.workforce.form;

/**
 * Class to represent one column element
 *
 */
public class ListData {
	/**
	 * Column heading; isPhoto marks a column holding a photo.
	 */
	public String colName;
	public boolean isPhoto = false;
}
