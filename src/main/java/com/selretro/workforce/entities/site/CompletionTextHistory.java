/*
 * Maps one completion-text line of a SiteHistory entry to its own table, read from XML as a single
 * completionText element.
 */
package com.selretro.workforce.entities.site;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "completion_text_history")
@Root
public class CompletionTextHistory
{
	private static final String ID = "_id";
	@DatabaseField(columnName = ID, generatedId = true)
	public Integer id;

	private static final String SITE_HISTORY_ID = "site_history_id";
	/**
	 * The column definition declares on delete cascade, so where the database enforces foreign
	 * keys, deleting the parent site_history row removes this row.
	 */
	@DatabaseField(columnName = SITE_HISTORY_ID, canBeNull = false, foreign = true, columnDefinition = "integer references site_history(_id) on delete cascade")
	public SiteHistory siteHistory;

	private static final String COMPLETION_TEXT = "completion_text";
	@DatabaseField(columnName = COMPLETION_TEXT, canBeNull = false)
	@Element
	public String completionText;

	@Override
	public int hashCode()
	{
		// An unsaved instance with a null id hashes to 0.
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public boolean equals(Object object)
	{// TODO: Warning - this method won't work in the case the id fields are not
		// set
		if (!(object instanceof CompletionTextHistory))
		{
			return false;
		}
		CompletionTextHistory other = (CompletionTextHistory) object;
		// Equality rests on id alone: two rows with id 5 match whatever their text.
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
		return "com.selretro.workforce.entities.job.CompTextHistory[id=" + id
						+ "]";
	}

}
