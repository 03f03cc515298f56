/*
 * Lets callers reset a record, drop its list, and name its message.
 */
package com.selretro.workforce.entities.job.staticcodes;

public interface Versionable {

	public void setNew();
	
	public void clearList();
	
	public String getMessageName();
	
}
