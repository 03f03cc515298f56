/*
 * Keeps expense codes in the expense_code table, each with a description and a BigDecimal unit
 * cost and each linked to an ExpenseCodeVersion. findAll returns them sorted by ascending
 * sequence_id. forList builds an unsaved "Please Select" entry with an empty code.
 */
package com.selretro.workforce.entities.job.staticcodes;

import android.provider.BaseColumns;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "expense_code")
@Root(name = "expenseCodeList")
public class ExpenseCode {
	private static final String ID = BaseColumns._ID;
	private static final String CODE = "code";
	private static final String DESCRIPTION = "description";
	private static final String EXPENSE_CODE_VERSION_ID = "expense_code_version_id";
	private static final String SEQUENCE_ID = "sequence_id";
	private static final String UNIT_COST = "unit_cost";

	/**
	 * Unlike the wrapped lookups elsewhere in this package, a SQLException here propagates to the
	 * caller.
	 */
	public static List<ExpenseCode> findAll(DatabaseHelper helper) throws SQLException {
		Dao<ExpenseCode, Integer> dao = helper.getCachedDao(ExpenseCode.class);

		QueryBuilder<ExpenseCode, Integer> queryBuilder = dao.queryBuilder();
		queryBuilder.orderBy(SEQUENCE_ID, true);
		return queryBuilder.query();
	}

    /**
     * The placeholder leaves unitCost and version null and is not saved here.
     */
    public static ExpenseCode forList() {
    	ExpenseCode code = new ExpenseCode();
    	
    	code.code = "";
    	code.description = "Please Select";
    	
    	return code;
    }
    
    @DatabaseField(columnName = ID, generatedId = true)
	public int id;
    
    @Element(name = "expenseCode")
	@DatabaseField(columnName = CODE, canBeNull = false, uniqueIndexName = "idx_expense_code_1")
	public String code;

    /**
     * sequenceId has no XML element, so codes read from XML keep the initializer value 1, and the
     * column default 1 matches it. When sequences are equal, findAll leaves their order to the
     * database.
     */
    @DatabaseField(columnName = SEQUENCE_ID, canBeNull = false, defaultValue = "1")
    public Integer sequenceId = 1;

    @Element
    @DatabaseField(columnName = DESCRIPTION, canBeNull = false)
    public String description;
    
    @Element
    @DatabaseField(columnName = UNIT_COST, canBeNull = false, dataType = DataType.BIG_DECIMAL)
    public BigDecimal unitCost;
    
    /**
     * Only the version's id is stored, and it is not refreshed when loaded.
     */
    @DatabaseField(columnName = EXPENSE_CODE_VERSION_ID, canBeNull = false, foreign = true)
    public ExpenseCodeVersion version;

	@Override
	public String toString() {
		return this.code+" ~ "+this.description;
	}
}
