/*
 * Maps one dated task of a SiteHistory entry, with its engineer and description, to the
 * site_task_history table; the date, engineer and description come from XML, while the key and
 * parent link do not.
 */
package com.selretro.workforce.entities.site;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "site_task_history")
@Root
public class SiteTaskHistory
{
	private static final String ID = "_id";
	@DatabaseField(columnName = ID, generatedId = true)
	public Integer id;

	private static final String SITE_HISTORY_ID = "site_history_id";
	/**
	 * Cascades when the parent site_history row is deleted, where the database enforces foreign
	 * keys.
	 */
	@DatabaseField(columnName = SITE_HISTORY_ID, canBeNull = false, foreign = true, columnDefinition = "integer references site_history(_id) on delete cascade")
	public SiteHistory siteHistory;

	private static final String TASK_DATE = "task_date";
	@DatabaseField(columnName = TASK_DATE, canBeNull = false, dataType = DataType.DATE)
	@Element
	public Date taskDate;

	private static final String TASK_ENGINEER = "task_engineer";
	@DatabaseField(columnName = TASK_ENGINEER, canBeNull = false)
	@Element
	public String taskEngineer;

	private static final String TASK_DESCRIPTION = "task_description";
	@DatabaseField(columnName = TASK_DESCRIPTION, canBeNull = false)
	@Element
	public String taskDescription;

	@Override
	public int hashCode()
	{
		// A null id hashes to 0, matching equals.
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public boolean equals(Object object)
	{// TODO: Warning - this method won't work in the case the id fields are not
		// set
		if (!(object instanceof SiteTaskHistory))
		{
			return false;
		}
		SiteTaskHistory other = (SiteTaskHistory) object;
		// Only ids are compared: tasks with id 4 match even if their dates differ.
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
		return "com.selretro.workforce.entities.job.SiteTaskHistory[id=" + id
						+ "]";
	}

}
