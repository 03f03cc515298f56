/*
 * Describes one versioned batch of specific codes, kept in specific_code_version with its
 * SpecificCode rows linked through their version column and written as inline XML elements. The
 * key is supplied rather than generated, and lastAmended is required in both table and XML. setNew
 * puts the header back to id 0 and the epoch, clearList drops the children, and getCodeList then
 * starts from an empty list.
 */
package com.selretro.workforce.entities.plant.staticcodes;

import com.selretro.workforce.entities.job.staticcodes.Versionable;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "specific_code_version")
@Root(name = "SpecificCodeVersion")
public class SpecificCodeVersion implements Versionable
{
	public static final String ID = "_id";
	public static final String LAST_AMENDED = "last_amended";

	@DatabaseField(columnName = ID, id = true)
	@Element
	public int id;

	@DatabaseField(canBeNull = false, columnName = LAST_AMENDED)
	@Element(required = true)
	public Date lastAmended;

	@ForeignCollectionField(eager = false)
	@ElementList(inline = true, required = false)
	private Collection<SpecificCode> codeList;

	public SpecificCodeVersion()
	{
	}

	public Collection<SpecificCode> getCodeList()
	{
		if (codeList == null)
			codeList = new ArrayList<SpecificCode>();
		return codeList;
	}

	@Override
	public String getMessageName() {
		return "CHECK_SPECIFIC_CODES";
	}

	@Override
	public void setNew()
	{
		id = 0;
		lastAmended = new Date(0);
	}

	@Override
	public void clearList()
	{
		codeList = null;
	}
}
