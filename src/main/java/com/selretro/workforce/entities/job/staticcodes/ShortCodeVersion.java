package com.selretro.workforce.entities.job.staticcodes;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * This class represents the list of short codes as a marshallable class. It also records when the list
 * was last updated.
 */
@DatabaseTable(tableName = "short_code_version")
@Root(name = "SorTableVersion")
public class ShortCodeVersion implements Versionable{

	/**
	 * This is the primary key column for the table.
	 */
	public static final String ID = "_id";

	public static final String LAST_AMENDED = "last_amended";

	/**
	 * Not a column. It is built lazily and cleared before the object is marshalled for the version
	 * check.
	 */
	private Collection<ShortCode> codeList;

	/**
	 * This is the surrogate key for the record.
	 */
	@DatabaseField(columnName = ID, id = true)
	@Element
	public int id;

	/**
	 * This is the date the short code data was last amended.
	 */
	@Element (name="lastUpdated", required = true)
	@DatabaseField(columnName = LAST_AMENDED, canBeNull = false)
	public Date lastAmended;
	
	public Collection<ShortCode> getCodeList(){
		if(codeList == null){
			codeList = new ArrayList<ShortCode>();
		}
		return codeList;
	}
	
	/**
	 * Used when no stored version exists: an id of 0 and the epoch date mark the local data as
	 * never loaded.
	 */
	@Override
	public void setNew(){
		id = 0;
		lastAmended = new Date(0);
	}
		
	/**
	 * Drops the list so that only the id and date are sent in the version check.
	 */
	@Override
	public void clearList(){
		this.codeList = null;
	}
	
	@Override
	public String getMessageName(){
		return "CHECK_SHORT_CODE";
	}


}
