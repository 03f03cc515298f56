/*
 * Keeps completion codes in the complete_code table, each row linked to a CompleteCodeVersion and
 * filled from XML under the element names given on its fields. findAll returns the rows sorted by
 * ascending sequence_id. forList makes an unsaved entry with an empty code and the description
 * "Please Select".
 */
package com.selretro.workforce.entities.job.staticcodes;

import android.provider.BaseColumns;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "complete_code")
@Root(name = "completedCodeList")
public class CompleteCode {
	private static final String ID = BaseColumns._ID;
	private static final String CODE = "code";
	private static final String DESCRIPTION = "description";
	private static final String COMPLETE_CODE_VERSION_ID = "complete_code_version_id";
	private static final String SEQUENCE_ID = "sequence_id";

	public static List<CompleteCode> findAll(DatabaseHelper helper) {
		List<CompleteCode> result = null;

		try {
			Dao<CompleteCode, Integer> dao = helper.getCachedDao(CompleteCode.class);
			QueryBuilder<CompleteCode, Integer> queryBuilder = dao.queryBuilder();
			// Ascending sequence_id sets the order, and rows with equal sequence values come back
			// in whatever order the database gives.
			queryBuilder.orderBy(SEQUENCE_ID, true);
			result = queryBuilder.query();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		return result;
	}

    /**
     * Nothing here saves the entry, and id stays 0 while sequenceId and version stay null. Its
     * toString gives " ~ Please Select".
     */
    public static CompleteCode forList() {
    	CompleteCode code = new CompleteCode();
    	
    	code.code = "";
    	code.description = "Please Select";
    	
    	return code;
    }
    
    @DatabaseField(columnName = ID, generatedId = true)
	public int id;
    
	@Element(name = "completedCode")
	@DatabaseField(columnName = CODE, canBeNull = false, uniqueIndexName = "idx_complete_code_1")
	public String code;

    @Element(name = "sequence")
    @DatabaseField(columnName = SEQUENCE_ID, canBeNull = false)
    public Integer sequenceId;
    
    @Element
    @DatabaseField(columnName = DESCRIPTION, canBeNull = false)
    public String description;

    /**
     * Only the version's id is stored, and without auto-refresh a loaded code has only version.id
     * filled in.
     */
    @DatabaseField(columnName = COMPLETE_CODE_VERSION_ID, canBeNull = false, foreign = true)
    public CompleteCodeVersion version;

	@Override
	public String toString() {
		return this.code+" ~ "+this.description;
	}
}
