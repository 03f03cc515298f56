/*
 * Groups FormDetailCode rows under one version record with an id and a last-amended time, and
 * implements the Versionable methods. XML reads the codes inline into codeList, and the database
 * treats the same field as a lazy foreign collection of the form detail codes pointing here.
 * Unlike the other version classes, this one also lets callers replace the collection.
 */
package com.selretro.workforce.entities.job.staticcodes;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "form_detail_code_version")
@Root(name = "FormDetailCodeVersion")
public class FormDetailCodeVersion implements Versionable {

	private static final String ID = BaseColumns._ID;

    private static final String LAST_AMENDED = "last_amended";

    /**
     * OrmLite and Simple XML create instances through a no-argument constructor.
     */
    public FormDetailCodeVersion() {}
    
    @ForeignCollectionField(eager = false)
	@ElementList(inline=true,required=false)
    private Collection<FormDetailCode> codeList;

    /**
     * The key is assigned rather than generated, so the XML value is kept.
     */
    @DatabaseField(columnName = ID, id = true)
    @Element
    public int id;

    @DatabaseField(columnName = LAST_AMENDED, canBeNull = false)
    @Element
    public Date lastAmended;

    public Collection<FormDetailCode> getCodeList() {
    	if (codeList == null) codeList = new ArrayList<FormDetailCode>();
		return codeList;
	}

    /**
     * Setting null here makes the next getCodeList call start a new empty list.
     */
    public void setCodeList(Collection<FormDetailCode> codeList) {
		this.codeList = codeList;
	}
    
	/**
	 * Resets the id to 0 and lastAmended to time zero of java.util.Date.
	 */
	@Override
    public void setNew() {
    	this.id = 0;
    	this.lastAmended = new Date(Long.valueOf(0));
    }

	@Override
	public void clearList() {
		this.codeList = null;
	}
	
	@Override
	public String getMessageName() {
		return "CHECK_FORM_DETAIL";
	}
}
