/*
 * Defines the stored version row for form detail codes that is sent to the server as a single
 * record. It keeps only an id and a last-amended date, and its code list is never filled. The
 * Versionable methods let the generic version check build a fresh row, clear its list and name its
 * message.
 */
package com.selretro.workforce.entities.job.staticcodes;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "form_detail_code_version")
@Root(name = "FormDetailCodeVersion")
public class SingleFormDetailCodeVersion implements Versionable{

	private static final String ID = "_id";

	private static final String LAST_AMENDED = "last_amended";
	
	@DatabaseField(columnName=ID, id=true)
	@Element
	public int id;
	
	@DatabaseField(columnName=LAST_AMENDED, canBeNull=false)
	@Element
	public Date lastAmended;
	
	public Collection<FormDetailCode> getCodeList(){
		// Returns a new empty list on every call, so the code list never has contents.
		return new ArrayList<FormDetailCode>();
	}

	@Override
	public void setNew() {
		id = 0;
		// Uses the zero epoch timestamp, the same value ShortCodeVersion.setNew uses for a row
		// that has never been stored.
		lastAmended = new Date(0);
	}

	/**
	 * Does nothing because this class holds no list field to clear.
	 */
	@Override
	public void clearList() {
	}

	@Override
	public String getMessageName() {
		return "CHECK_SINGLE_FORM_DETAIL";
	}
	
	

}
