/*
 * Header row for one version of the vanstock code list, read from XML and stored with an assigned
 * id rather than a generated one. Its codes are loaded lazily from the database, or filled from
 * inline XML elements.
 */
package com.selretro.workforce.entities.vanstock.staticcodes;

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

@DatabaseTable(tableName = "vanstock_code_version")
@Root(name = "VanStockProductsVersion")
public class VanstockCodeVersion implements Versionable
{
	public static final String ID = "_id";
	public static final String LAST_AMENDED = "last_amended";

	@DatabaseField(id = true, columnName = ID)
	@Element
	public Integer id;

	@DatabaseField(canBeNull = false, columnName = LAST_AMENDED)
	@Element(required = true)
	public Date lastAmended;

	@ForeignCollectionField(eager = false)
	@ElementList(required = false, inline = true)
	private Collection<VanstockCode> codeList;

	/**
	 * Never returns null. When nothing was loaded or deserialized, an empty ArrayList is created
	 * and kept.
	 */
	public Collection<VanstockCode> getCodeList()
	{
		if (codeList == null)
			codeList = new ArrayList<VanstockCode>();
		return codeList;
	}

	@Override
	public void setNew()
	{
		id = 0;
		// Resets the version to id 0 with an epoch-zero amendment time.
		lastAmended = new Date(0);
	}

	@Override
	public void clearList()
	{
		// After this call, the next getCodeList call hands back a fresh empty list.
		codeList = null;
	}

	@Override
	public String getMessageName()
	{
		return "CHECK_VANSTOCK_PRODUCTS";
	}
}
