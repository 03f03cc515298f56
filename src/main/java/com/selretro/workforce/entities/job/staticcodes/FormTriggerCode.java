/*
 * Keeps form-trigger rules in form_trigger_code. Each row ties a status code and an optional work
 * type to a form file name, a question text, and timing, mandatory, photo and force settings held
 * as strings. Each row also links to a FormTriggerCodeVersion. The finders return all rows, one
 * row by id, or the rows with a given status code, and SQLExceptions propagate to the caller.
 */
package com.selretro.workforce.entities.job.staticcodes;

import android.provider.BaseColumns;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.xml.EmptyStringConvertor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@DatabaseTable(tableName = "form_trigger_code")
@Root(name = "formTriggerPropertiesCollection")
public class FormTriggerCode {
	private static final String ID = BaseColumns._ID;
	private static final String STATUS_CODE = "status_code";
	private static final String WORK_TYPE = "work_type";
	private static final String DESCRIPTION = "description";
	private static final String QUESTION_TEXT = "question_text";
	private static final String FORM_NAME = "form_name";
	private static final String FORM_TIMING = "form_timing";
	private static final String FORM_MANDATORY = "form_mandatory";
	private static final String FORM_TRIGGER_CODE_VERSION_ID = "form_trigger_code_version_id";
	private static final String FORCE_FORM = "force_form";
	private static final String JOB_PHOTO = "job_photo";
	private static final String PHOTO_TIMING = "photo_timing";

	/**
	 * Returns the rows in no set order.
	 */
	public static List<FormTriggerCode> findAll(DatabaseHelper helper) throws SQLException {
		Dao<FormTriggerCode, Integer> dao = helper.getCachedDao(FormTriggerCode.class);
		
		return dao.queryForAll();
	}

	/**
	 * Returns null when no row has this id.
	 */
	public static FormTriggerCode findForId(DatabaseHelper helper, int id) throws SQLException {
		Dao<FormTriggerCode, Integer> dao = helper.getCachedDao(FormTriggerCode.class);
		
		return dao.queryForId(id);
	}

	/**
	 * Equality filter on status_code. For example, statusCode 3 returns every trigger stored with
	 * status_code 3, whatever its work type.
	 */
	public static List<FormTriggerCode> findForStatusCode(DatabaseHelper helper, Integer statusCode) throws SQLException {
		Dao<FormTriggerCode, Integer> dao = helper.getCachedDao(FormTriggerCode.class);
		
		QueryBuilder<FormTriggerCode, Integer> queryBuilder = dao.queryBuilder();
		Where<FormTriggerCode, Integer> where = queryBuilder.where();
		where.eq(STATUS_CODE, statusCode);
		
		return queryBuilder.query();
	}

    @DatabaseField(columnName = ID, generatedId = true)
	public int id;
    
    @Element
    @DatabaseField(columnName = STATUS_CODE, canBeNull = false)
	public Integer statusCode;
    
    /**
     * work_type is the only column here declared nullable, and the element is optional in XML.
     */
    @Element(name="workType", required=false)
    @DatabaseField(columnName = WORK_TYPE, canBeNull = true)
	@Convert(EmptyStringConvertor.class)
    public String workType;
    
    @Element
    @DatabaseField(columnName = DESCRIPTION, canBeNull = false)
    public String description;

    @Element
    @DatabaseField(columnName = QUESTION_TEXT, canBeNull = false, defaultValue = "Do You Wish To Complete A Form?")
    public String questionText;
    
    @Element(name="formFile")
    @DatabaseField(columnName = FORM_NAME, canBeNull = false, indexName = "idx_form_trigger_2")
	@Convert(EmptyStringConvertor.class)
    public String formName;

    /**
     * Each setting is free text with a column default, such as AFTER, FALSE or NEVER.
     */
    @Element
    @DatabaseField(columnName = FORM_TIMING, canBeNull = false, defaultValue = "AFTER")
    public String formTiming;

    @Element
    @DatabaseField(columnName = FORM_MANDATORY, canBeNull = false, defaultValue = "FALSE")
    public String formMandatory;

    /**
     * Optional in XML, so rows parsed without it rely on the NEVER column default.
     */
    @Element(required=false)
    @DatabaseField(columnName = JOB_PHOTO, canBeNull = false, defaultValue = "NEVER")
    public String jobPhoto;

    /**
     * Optional in XML, with a column default of AFTER.
     */
    @Element(required=false)
    @DatabaseField(columnName = PHOTO_TIMING, canBeNull = false, defaultValue = "AFTER")
    public String photoTiming;

    @Element
    @DatabaseField(columnName = FORCE_FORM, canBeNull = false, defaultValue = "NEVER")
    public String forceForm;
    
    /**
     * Only the version's id is stored, with no auto-refresh.
     */
    @DatabaseField(columnName = FORM_TRIGGER_CODE_VERSION_ID, canBeNull = false, foreign = true)
    public FormTriggerCodeVersion version;
    
    /**
     * Replaces a null work type with an empty string and stores that back in the field. The field
     * stays non-null after the first call, though nothing is saved to the database.
     */
    public String getWorkType() {
    	if (this.workType == null) this.workType = "";
		return this.workType;
	}

}
