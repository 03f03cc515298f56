/*
 * Stores one version record of the system codes, both as a database row and as an XML element. The
 * record is keyed by id, carries the date its data is current to, and has a lazily loaded foreign
 * collection of SystemCode rows that XML reads inline. Callers reset it with setNew, which sets id
 * 0 and the epoch date, and drop the loaded codes with clearList.
 */
package com.selretro.workforce.entities;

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

@DatabaseTable(tableName = "system_code_version")
@Root(name="SystemCodeVersion") 
public class SystemCodeVersion implements Versionable {

	public static final String ID = "_id";
	public static final String LAST_AMENDED = "last_amended";

	/** This field holds the id of the database table. */
	@DatabaseField(columnName=ID, id = true)
	@Element
	public int id;
	
	/** Date for which all data is up to. */
	@DatabaseField(columnName=LAST_AMENDED, canBeNull=false)
	@Element(required=true)
	public Date lastAmended;
	
	/**
	 * Lazy foreign collection, so rows are only fetched when it is iterated; it is null on an
	 * object built without a load or parse.
	 */
	@ForeignCollectionField(eager = false) 
	@ElementList(inline=true, required=false)
	private Collection<SystemCode> codeList;
	
	public Collection<SystemCode> getCodeList() {
		// Creates an empty list on first use so callers never receive null, including after
		// clearList.
		if (codeList == null) {
			codeList = new ArrayList<SystemCode>();
		}
		return codeList;
	}

	@Override
	public void setNew() {
		id = 0;
		lastAmended = new Date(0);
	}

	@Override
	public void clearList() {
		codeList = null;
	}

	@Override
	public String getMessageName() {
		return "CHECK_SYSTEM_CODES";
	}
	
}
