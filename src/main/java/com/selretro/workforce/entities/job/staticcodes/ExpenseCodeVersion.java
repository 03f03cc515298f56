/*
 * Groups ExpenseCode rows under one version record with an id and a last-amended time, and
 * implements the Versionable methods. XML reads the codes inline into codeList, while the database
 * treats that field as a lazy foreign collection of the expense codes pointing at this version.
 * getCodeList creates an empty list on demand.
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

@DatabaseTable(tableName = "expense_code_version")
@Root(name = "ExpenseCodeVersion")
public class ExpenseCodeVersion implements Versionable {

	public static final String ID = BaseColumns._ID;
	public static final String LAST_AMENDED = "last_amended";
    
    @ForeignCollectionField(eager = false)
	@ElementList(inline=true,required=false)
    private Collection<ExpenseCode> codeList;

    /**
     * The id is assigned rather than generated, so the XML value becomes the key.
     */
    @DatabaseField(columnName = ID, id = true)
	@Element
    public int id;

    @DatabaseField(columnName = LAST_AMENDED, canBeNull = false)
	@Element(required = true)
    public Date lastAmended;

    /**
     * The list is created on the first call when the field is null, so callers can add to it
     * directly.
     */
    public Collection<ExpenseCode> getCodeList() {
    	if (codeList == null) codeList = new ArrayList<ExpenseCode>();

    	return codeList;
	}

    /**
     * Sets the id to 0 and lastAmended to time zero of java.util.Date.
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
		return "CHECK_EXPENSE_CODES";
	}
    
}
