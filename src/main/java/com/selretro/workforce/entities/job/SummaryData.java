/*
 * A common view of job summary entries: a kind, a time, a description, notes and the underlying
 * object.
 */
package com.selretro.workforce.entities.job;

import java.util.Date;

public interface SummaryData 
{
	public enum SummaryType 
	{
		PROGRESSION, PHOTO, SENT_FORM, CURRENT_FORM
	}
	
	SummaryType getType();
	Date getDateTime();
	String getDescription();
	String getNotes();
	Object getData();
}
