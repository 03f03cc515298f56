/*
 * Holds one version of the requisition status code set: a generated local id, the version number
 * read from the XML id element, and the time it was last amended. Its status codes come from
 * req_status_code rows that point back at it, loaded lazily, and they are also read inline from
 * the XML.
 */
package com.selretro.workforce.entities.req.staticcodes;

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

@Root(name = "ReqStatusCodeVersion")
@DatabaseTable(tableName="req_status_code_version")
public class ReqStatusCodeVersion implements Versionable{

	public static final String ID = "_id";
	public static final String VERSION_ID = "version_id";
	public static final String LAST_AMENDED = "last_amended";
	
	@DatabaseField(columnName=ID, generatedId=true)
	public int id;
	
	@DatabaseField(columnName=VERSION_ID)
	@Element(name = "id")
	public int versionId;

	@ForeignCollectionField(eager = false)
	@ElementList(inline=true, required=false)
	private Collection<ReqStatusCode> codeList;

	@DatabaseField(columnName=LAST_AMENDED, canBeNull = false)
	@Element(required = true)
	public Date lastAmended;
	
	public ReqStatusCodeVersion()
	{

	}
	// returns the code list for the current version
	public Collection<ReqStatusCode> getCodeList()
	{
		// Creating an empty list on first use means callers never receive null, including after
		// clearList.
		if(codeList == null)
			codeList = new ArrayList<ReqStatusCode>();

		return codeList;
	}

	@Override
	public void setNew() {
		this.id = 0;
		this.lastAmended = new Date(0);
	}

	@Override
	public void clearList() {
		this.codeList = null;
	}
	
	@Override
	public String getMessageName()
	{
		return "CHECK_REQ_STATUS_CODES";
	}
}
