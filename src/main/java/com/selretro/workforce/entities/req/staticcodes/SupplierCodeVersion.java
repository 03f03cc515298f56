/*
 * Records the last-amended time of the supplier code set in a row whose id is assigned, not
 * generated. Unlike the other version classes it keeps no code list: getCodeList returns null and
 * clearList does nothing.
 */
package com.selretro.workforce.entities.req.staticcodes;

import com.selretro.workforce.entities.job.staticcodes.Versionable;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "SupplierCodeVersion")
@DatabaseTable(tableName="supplier_code_version")
public class SupplierCodeVersion implements Versionable{

	public static final String ID = "_id";
	public static final String LAST_AMENDED = "last_amended";
	
	/**
	 * The id is assigned, so the 0 that setNew writes is an actual key and not a request for a
	 * generated one.
	 */
	@DatabaseField(columnName=ID, id = true)
	public int id;
		
	@DatabaseField(columnName=LAST_AMENDED, canBeNull = false)
	@Element(required = true)
	public Date lastAmended;
	
	public SupplierCodeVersion()
	{

	}

	@Override
	public void setNew() {
		this.id = 0;
		this.lastAmended = new Date(0);
		
	}

	@Override
	public String getMessageName() {
		return "CHECK_SUPPLIERS";
	}

	@Override
	public void clearList() { }

	public Collection<SupplierCode> getCodeList() {
		return null;
	}
}
