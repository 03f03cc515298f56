/*
 * Maps one engineer-notes line of a SiteHistory entry to its own table. Only the text comes from
 * XML; the key and the parent link are set when the row is stored.
 */
package com.selretro.workforce.entities.site;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "engineer_notes_history")
@Root
public class EngineerNotesHistory
{
	private static final String ID = "_id";
	@DatabaseField(columnName = ID, generatedId = true)
	public Integer id;

	private static final String SITE_HISTORY_ID = "site_history_id";
	/**
	 * The parent link cascades when its site_history row is deleted, where the database enforces
	 * foreign keys.
	 */
	@DatabaseField(columnName = SITE_HISTORY_ID, canBeNull = false, foreign = true, columnDefinition = "integer references site_history(_id) on delete cascade")
	public SiteHistory siteHistory;

	private static final String ENGINEER_NOTES = "engineer_notes";
	@DatabaseField(columnName = ENGINEER_NOTES, canBeNull = false)
	@Element
	public String engineerNotes;

	
	@Override
	public int hashCode()
	{
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public boolean equals(Object object)
	{// TODO: Warning - this method won't work in the case the id fields are not
		// set
		if (!(object instanceof EngineerNotesHistory))
		{
			return false;
		}
		EngineerNotesHistory other = (EngineerNotesHistory) object;
		// Ids alone decide: id 7 equals id 7 whatever the notes say, and a null id matches only
		// another null id.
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
		return "com.selretro.workforce.entities.job.EngineerNotesHistory[id=" + id
						+ "]";
	}

}
