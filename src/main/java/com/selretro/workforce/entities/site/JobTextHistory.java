/*
 * Maps one job-text line of a SiteHistory entry, read from XML as a jobText element and stored
 * against its parent through site_history_id.
 */
package com.selretro.workforce.entities.site;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "job_text_history")
@Root
public class JobTextHistory
{
	private static final String ID = "_id";
	@DatabaseField(columnName = ID, generatedId = true)
	public Integer id;

	private static final String SITE_HISTORY_ID = "site_history_id";
	/**
	 * Declared with on delete cascade, so removing the parent site_history row also removes this
	 * row where the database enforces foreign keys.
	 */
	@DatabaseField(columnName = SITE_HISTORY_ID, canBeNull = false, foreign = true, columnDefinition = "integer references site_history(_id) on delete cascade")
	public SiteHistory siteHistory;

	private static final String JOB_TEXT = "job_text";
	@DatabaseField(columnName = JOB_TEXT, canBeNull = false)
	@Element
	public String jobText;



	@Override
	public int hashCode()
	{
		// Consistent with equals: equal ids give equal hashes, and a null id gives 0.
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public boolean equals(Object object)
	{// TODO: Warning - this method won't work in the case the id fields are not
		// set
		if (!(object instanceof JobTextHistory))
		{
			return false;
		}
		JobTextHistory other = (JobTextHistory) object;
		if ((this.id == null && other.id != null)
						|| (this.id != null && !this.id.equals(other.id)))
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return "com.selretro.workforce.entities.job.JobTextHistory[id=" + id
						+ "]";
	}

}
