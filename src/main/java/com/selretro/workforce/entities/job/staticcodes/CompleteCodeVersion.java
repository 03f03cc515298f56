/*
 * Groups CompleteCode rows under one version record that has an id and a last-amended time, and
 * implements the Versionable methods. When read from XML, the codes go inline into codeList. In
 * the database the same field is a lazy foreign collection of the rows whose version points here.
 * getCodeList creates an empty list when the field is null, so it does not return null.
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

@DatabaseTable(tableName = "complete_code_version")
@Root(name = "CompletedCodeVersion")
public class CompleteCodeVersion implements Versionable {

	public static final String ID = "_id";
	public static final String LAST_AMENDED = "last_amended";

    /**
     * eager=false means OrmLite reads the child rows only when the collection is iterated.
     */
    @ForeignCollectionField(eager = false)
	@ElementList(inline=true,required=false)
    private Collection<CompleteCode> codeList;

    /**
     * id=true makes the key assigned rather than generated, so the stored id is the one given in
     * XML.
     */
    @DatabaseField(columnName = ID, id = true)
    @Element
	public Integer id;

    @DatabaseField(columnName = LAST_AMENDED, canBeNull = false)
    @Element(required = true)
	public Date lastAmended;

    public Collection<CompleteCode> getCodeList() {
    	if (codeList == null) codeList = new ArrayList<CompleteCode>();
		return codeList;
	}

    /**
     * Resets the key to 0 and lastAmended to time zero of java.util.Date.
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
		return "CHECK_COMPLETED_CODES";
	}

}
