/*
 * Keeps a single version row for the requisition user list at the fixed id 0: find loads that row,
 * or creates it on the first call, and update writes changes back. The user codes arrive inline in
 * XML and are read lazily from req_user rows that reference this row. setNew, clearList and
 * getMessageName implement Versionable.
 */
package com.selretro.workforce.entities.req.staticcodes;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.staticcodes.Versionable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ReqUserCodeVersion")
@DatabaseTable(tableName="req_user_code_version")
public class ReqUserCodeVersion implements Versionable{

	public static final String ID = "_id";
	public static final String UPDATE_REQUESTED = "update_requested";
	public static final String LAST_AMENDED = "last_amended";

	/**
	 * The id is assigned, not generated, which lets find fetch and create the row at the known key
	 * 0.
	 */
	@DatabaseField(columnName=ID, id=true)
	@Element(required = false)
	public Integer id;

	@ForeignCollectionField(eager = false)
	@ElementList(inline = true, required = false)
	private Collection<ReqUserCode> codeList;
	
	@DatabaseField(columnName=UPDATE_REQUESTED, dataType=DataType.BOOLEAN, defaultValue="false", canBeNull = false)
	@Element(required = false)
	public boolean updatedRequested;
	
	@DatabaseField(columnName=LAST_AMENDED, canBeNull = false)
	@Element(required = false)
	public Date lastAmended;
	
	public ReqUserCodeVersion()
	{
	}

	public static ReqUserCodeVersion find(DatabaseHelper dbh) {
		ReqUserCodeVersion ruCodeVer = null;
		
		try{
			Dao<ReqUserCodeVersion,Integer> codeVerDao = dbh.getCachedDao(ReqUserCodeVersion.class);
			// Looks up id 0; if it is absent, a row with the current time and no pending update is
			// inserted and returned, so callers get a non-null version.
			ruCodeVer = codeVerDao.queryForId(0);
			
			if(ruCodeVer == null)
			{
				ruCodeVer = new ReqUserCodeVersion();
				ruCodeVer.id = 0;
				ruCodeVer.lastAmended = new Date();
				ruCodeVer.updatedRequested = false;
				ruCodeVer = codeVerDao.createIfNotExists(ruCodeVer);
			}
			
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		
		return ruCodeVer;
	}

	// returns the code list for the current version
	public Collection<ReqUserCode> getCodeList()
	{
		// Creating the list lazily keeps getCodeList from returning null, even after clearList.
		if(codeList == null)
			codeList = new ArrayList<ReqUserCode>();

		return codeList;
	}

	public boolean update(DatabaseHelper dbh)
	{
		boolean success = false;
		try{
			Dao<ReqUserCodeVersion,?> reqUserCodeVerDao = dbh.getCachedDao(ReqUserCodeVersion.class);
			int changedRows = reqUserCodeVerDao.update(this);
			// True only when exactly one row changed; a missing row gives false, and a database
			// error gives a RuntimeException.
			success = (changedRows == 1) ? true : false;
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return success;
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
	public String getMessageName() {
		return "CHECK_REQ_USER_CODES";
	}
}
