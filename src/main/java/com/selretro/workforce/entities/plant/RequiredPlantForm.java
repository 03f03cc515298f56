/*
 * ORMLite entity for a form that a job plant item or a work item needs, identified by a code type
 * and code. Finders and createIfNotExists filter on jobPlantItemId when it is non-null and
 * otherwise on workItemId, so workItemId is ignored whenever jobPlantItemId is set. The code type
 * and the form-required flag are stored raw and converted through IWarningCode when set or read. A
 * non-null dateSubmitted marks the form as done. Each database error is rethrown as a
 * RuntimeException.
 */
package com.selretro.workforce.entities.plant;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.plant.staticcodes.IWarningCode;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Transient;

@DatabaseTable(tableName = "required_plant_form")

public class RequiredPlantForm {

	private static final String ID = "_id";
	@DatabaseField(generatedId = true, columnName = ID)
	@Transient
	public int id;
	
	private static final String JOB_PLANT_ITEM_ID = "job_plant_item_id";
	@DatabaseField(canBeNull = true, columnName = JOB_PLANT_ITEM_ID)
	public Integer jobPlantItemId;
	
	private static final String WORK_ITEM_ID = "work_item_id";
	@DatabaseField(canBeNull = true, columnName = WORK_ITEM_ID)
	public Integer workItemId;
	
	/**
	 * Neither a database column nor an XML element, so it is never persisted or serialized.
	 */
	@Transient
	public PlantItem plantItem;
	
	
	private static final String CODE_TYPE = "code_type";
	/**
	 * Written only through setCodeType and unboxed by isConditionForm and isHealthForm, so it must
	 * be set before those are called.
	 */
	@DatabaseField(canBeNull = false, columnName = CODE_TYPE)
	private Integer codeType;
	
	private static final String CODE = "code";
	@DatabaseField(canBeNull = false, columnName = CODE)
	public String code;

	private static final String CODE_DESC = "code_desc";
	@DatabaseField(canBeNull = false, columnName = CODE_DESC)
	public String codeDesc;
	
	private static final String FORM_NAME = "form_name";
	@DatabaseField(canBeNull = false, columnName = FORM_NAME)
	public String formName;
	
	private static final String FORM_REQUIRED = "form_required";
	@DatabaseField(canBeNull = false, columnName = FORM_REQUIRED)
	private String formRequired;
	
	private static final String DATE_SUBMITTED = "date_submitted";
	@DatabaseField(canBeNull = true, columnName = DATE_SUBMITTED)
	public Date dateSubmitted;

	public RequiredPlantForm() {
	}

	/**
	 * Returns every row for the link, of any code type. When jobPlantItemId is null, the query is
	 * on workItemId alone.
	 */
	public static List<RequiredPlantForm> findFormsForPlant(
			DatabaseHelper databaseHelper, Integer jobPlantItemId, Integer workItemId) {
		List<RequiredPlantForm> results;
		try {
			Dao<RequiredPlantForm, Integer> requiredPlantFormDao = databaseHelper.getCachedDao(RequiredPlantForm.class);
			Where<RequiredPlantForm, Integer> where = requiredPlantFormDao.queryBuilder().where();
			if(jobPlantItemId != null){
				where.eq(JOB_PLANT_ITEM_ID, jobPlantItemId);
			}else{
				where.eq(WORK_ITEM_ID, workItemId);
			}
			results = where.query();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return results;
	}

	/**
	 * Both this and isFormOptional turn false once dateSubmitted is set, so a submitted form is
	 * neither mandatory nor optional.
	 */
	public boolean isFormMandatory() {
		return IWarningCode.FormRequired.getValue(formRequired) == IWarningCode.FormRequired.MANDATORY && dateSubmitted == null;
	}
	
	public boolean isFormOptional() {
		return IWarningCode.FormRequired.getValue(formRequired) == IWarningCode.FormRequired.OPTIONAL && dateSubmitted == null;
	}

	public boolean isSubmitted() {
		return dateSubmitted != null;
	}
	
	public boolean isConditionForm(){
		return IWarningCode.CodeType.getValue(codeType.intValue()) == IWarningCode.CodeType.CONDITION;
	}
	
	public boolean isHealthForm(){
		return IWarningCode.CodeType.getValue(codeType.intValue()) == IWarningCode.CodeType.HEALTH;
	}
	
	public void setCodeType(IWarningCode.CodeType codeType){
		this.codeType = IWarningCode.CodeType.getValue(codeType);
	}
	
	public void setFormRequired(IWarningCode.FormRequired formRequired){
		this.formRequired = IWarningCode.FormRequired.getValue(formRequired);
	}
	

	/**
	 * Uses the ORM's own createIfNotExists, which checks by id only. It does not match on link,
	 * code type and code as the method below does.
	 */
	public RequiredPlantForm create(DatabaseHelper databaseHelper){
		RequiredPlantForm requiredPlantForm;
		
		try {
			Dao<RequiredPlantForm, Integer> requiredPlantFormDao = databaseHelper
					.getCachedDao(RequiredPlantForm.class);
			requiredPlantForm = requiredPlantFormDao.createIfNotExists(this);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return requiredPlantForm;
	}

	/**
	 * Looks for a row with the same link, code type and code. If one exists, the stored row is
	 * returned and this object's other fields are not written. For example, a second call with
	 * jobPlantItemId 5, the same code type and code "X" returns the first row instead of inserting
	 * again.
	 */
	public RequiredPlantForm createIfNotExists(DatabaseHelper databaseHelper) {
		RequiredPlantForm requiredPlantForm;
		List<RequiredPlantForm> formList;
		
		try {
			Dao<RequiredPlantForm, Integer> requiredPlantFormDao = databaseHelper
					.getCachedDao(RequiredPlantForm.class);
			Where<RequiredPlantForm, Integer> where = requiredPlantFormDao.queryBuilder().where();
			if(jobPlantItemId != null){
				where.eq(JOB_PLANT_ITEM_ID, jobPlantItemId);
			}else{
				where.eq(WORK_ITEM_ID, workItemId);
			}
			where.and().eq(CODE_TYPE, codeType).and().eq(CODE, code);
			formList = where.query();
			if (formList.size() == 0) requiredPlantForm = requiredPlantFormDao.createIfNotExists(this);
			else requiredPlantForm = formList.get(0);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return requiredPlantForm;
	}

	/**
	 * Writes every column of the row whose id matches this.id, so the object must come from an
	 * insert or query.
	 */
	public void update(DatabaseHelper databaseHelper) {
		try {
			Dao<RequiredPlantForm, Integer> requiredPlantFormDao = databaseHelper
					.getCachedDao(RequiredPlantForm.class);
			requiredPlantFormDao.update(this);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
