/*
 * Represents the version header for condition codes: a row with an assigned id and a last-amended
 * time. It carries the codes either as a lazily loaded foreign collection from the database or as
 * an inline list parsed from XML.
 */
package com.selretro.workforce.entities.plant.staticcodes;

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

@DatabaseTable(tableName = "condition_code_version")
@Root(name = "ConditionCodeVersion")
public class ConditionCodeVersion implements Versionable {

	public static final String ID = "_id";

	public static final String LAST_AMENDED = "last_amended";

	@DatabaseField(id = true, columnName = ID)
	@Element()
	public int id;

	@DatabaseField(canBeNull = false, columnName = LAST_AMENDED)
	@Element(required = true)
	public Date lastAmended;

	public ConditionCodeVersion() {
	}

	@ForeignCollectionField(eager = false)
	@ElementList(inline = true, required = false)
	private Collection<ConditionCode> codeList;;

	/**
	 * Never returns null: a missing list is replaced by an empty ArrayList, and clearList drops
	 * the current list so the next call starts fresh.
	 */
	public Collection<ConditionCode> getCodeList() {
		if (this.codeList == null) {
			this.codeList = new ArrayList<ConditionCode>();
		}
		return this.codeList;
	}

	/**
	 * Produces the blank version that ConditionCode.getVersion inserts when the table is empty: id
	 * 0 and a zero-millisecond lastAmended.
	 */
	public void setNew() {
		id = 0;
		lastAmended = new Date(0);
	}

	public void clearList() {
		codeList = null;
	}

	public String getMessageName() {
		return "CHECK_CONDITION_CODES";
	}

}
