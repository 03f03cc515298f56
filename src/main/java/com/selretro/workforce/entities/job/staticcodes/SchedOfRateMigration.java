package com.selretro.workforce.entities.job.staticcodes;

import com.selretro.workforce.entities.xml.EmptyStringConvertor;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.math.BigDecimal;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * Maps to the same sched_of_rate table as the entity this migrates, and parses the XML root
 * sorTable; strict = false lets unknown elements be skipped instead of failing the parse.
 */
@DatabaseTable(tableName = "sched_of_rate")
@Root(name = "sorTable", strict = false)
public class SchedOfRateMigration implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the column name constant for the unique Id
	 */
	private static final String ID = "_id";

	/**
	 * This is the column name constant for the A value.
	 */
	private static final String A_VALUE = "a_value";

	/**
	 * This is the column name constant for the mark up value.
	 */
	private static final String MARK_UP_VALUE = "mark_up_value";

	/**
	 * This is the column name constant for the description.
	 */
	private static final String DESC1 = "desc1";

	private static final String DESC2 = "desc2";

	private static final String DESC3 = "desc3";

	private static final String DESC4 = "desc4";

	private static final String DESC5 = "desc5";

	/**
	 * This is the column constant for the short code
	 */
	public static final String SHORT_CODE_ID = "short_code_id";

	/**
	 * This is the column constant for the SOR code
	 */
	private static final String CODE = "code";

	private static final String DISCONTINUED = "discontinued";
	
	/**
	 * This is the column constant for the vanstock_code
	 */
	private static final String VANSTOCK_CODE = "vanstock_code";

	private static final String FIT_TIME = "fit_time";
	
	/**
	 * This is a surrogate key value uesed to identify this specific table
	 * instance.
	 */
	@DatabaseField(columnName = ID, generatedId = true)
	public Integer id;

	/**
	 * This is the short code that can be used to aid with the selection.
	 */
	@DatabaseField(columnName = SHORT_CODE_ID, canBeNull = false, foreign = true, uniqueIndexName="idx_sched_of_rate_1")
	public ShortCode shortCode;

	/**
	 * Together with shortCode this forms the unique index idx_sched_of_rate_1, so a code may
	 * repeat only under a different short code.
	 */
	@DatabaseField(columnName = CODE, canBeNull = false, uniqueIndexName="idx_sched_of_rate_1")
	@Element(name="sorCode")
	public String code;

	/**
	 * Descriptions are optional in the XML and default to an empty string, which keeps the
	 * not-null column satisfied when an element is absent.
	 */
	@DatabaseField(columnName = DESC1, canBeNull = false, defaultValue = "")
	@Element (name="description1", required = false)
	public String desc1 = "";

	@DatabaseField(columnName = DESC2, canBeNull = false, defaultValue = "")
	@Element (name="description2", required = false)
	public String desc2 = "";

	@DatabaseField(columnName = DESC3, canBeNull = false, defaultValue = "")
	@Element (name="description3", required = false)
	public String desc3 = "";

	@DatabaseField(columnName = DESC4, canBeNull = false, defaultValue = "")
	@Element (name="description4", required = false)
	public String desc4 = "";

	@DatabaseField(columnName = DESC5, canBeNull = false, defaultValue = "")
	@Element (name="description5", required = false)
	public String desc5 = "";
	

	/**
	 * The Java initialiser and the column default are both "0.00", so a missing sorValue element
	 * and a row inserted without this column hold the same value.
	 */
	@DatabaseField(columnName = A_VALUE, canBeNull = false, defaultValue = "0.00", dataType = DataType.BIG_DECIMAL)
	@Element(name="sorValue", required = false)
	public BigDecimal aValue = new BigDecimal("0.00");

	/**
	 * Unlike sorValue, this element is required, so parsing fails when sorMarkedupValue is absent.
	 */
	@DatabaseField(columnName = MARK_UP_VALUE, canBeNull = false, defaultValue = "0.00", dataType = DataType.BIG_DECIMAL)
	@Element(name="sorMarkedupValue")
	public BigDecimal markupValue = new BigDecimal("0.00");

	@DatabaseField(columnName=DISCONTINUED, canBeNull=false, dataType=DataType.BOOLEAN_OBJ, defaultValue = "false")
	@Element(name="discontinued", required = false)
	public Boolean discontinued = false;
	
	/**
	 * EmptyStringConvertor handles this element's text conversion, and the "" initialiser keeps
	 * the not-null column filled when the element is absent.
	 */
	@DatabaseField(columnName=VANSTOCK_CODE, canBeNull=false, defaultValue="")
	@Element(name="vanstockCode", required = false)
	@Convert(EmptyStringConvertor.class)
	public String vanstockCode ="";
	
	/**
	 * Private, unlike the other fields, so only the ORM and XML layers read or write it here.
	 */
	@DatabaseField(columnName=FIT_TIME, canBeNull=false, defaultValue="0.00", dataType=DataType.BIG_DECIMAL)
	@Element(name="fitTime", required = false)
	private BigDecimal fitTime = new BigDecimal("0.00");
	
	
	/**
	 * Receives the incoming XML id so that it never overwrites the generated database id.
	 */
	@Element (name="id", required = false)
	public Integer ignore;

}
