/*
 * Holds one version record of status progress codes, stored by ORMLite in its own table and mapped
 * by Simple XML to a StatusProgressVersion element with its code entries inline beneath it. The
 * Versionable methods reset the id and date, drop the code collection, and return a fixed message
 * name.
 */
package com.selretro.workforce.entities.job.staticcodes;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "status_progress_code_version")
@Root(name = "StatusProgressVersion")
public class StatusProgressCodeVersion implements Versionable {
	
	@DatabaseField(columnName = ID, id = true)
	@Element
	public int id;
	
	@DatabaseField(columnName = LAST_AMENDED, canBeNull = false) @Element(required=true)
	public Date lastAmended;
	
	@ForeignCollectionField(eager=false) @ElementList(inline=true, required=false)
	private Collection<StatusProgressCode> codeList;

	public Collection<StatusProgressCode> getCodeList() {
		// The list is created lazily, so callers never get null, even after clearList or when the
		// XML held no entries.
		if (codeList==null) codeList = new ArrayList<StatusProgressCode>();		
		return codeList;
	}
	
	@Override
	public void setNew() {
		id=0;
		// Uses the epoch rather than null because last_amended is declared non-null.
		lastAmended = new Date(0);
	}
	
	@Override
	public void clearList() {
		codeList=null;
	}

	@Override
	public String getMessageName() {
		return "CHECK_STATUS_PROGRESS";
	}

	public static final String ID = "_id";
	public static final String LAST_AMENDED = "last_amended";

	
	
}
