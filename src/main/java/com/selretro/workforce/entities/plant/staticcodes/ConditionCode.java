/*
 * Stores condition codes that are parsed from XML and saved in the condition_code table, each tied
 * to a ConditionCodeVersion row. checkConditionCode is the entry point for a plant item: when the
 * lookup property is enabled, it finds the item's code for its company. If no code exists, it
 * inserts a placeholder that shows a warning. If the found code asks for a form, it records a
 * RequiredPlantForm. Form needs are stored as one letter and read through
 * IWarningCode.FormRequired, and the warning flag is stored as "Y" or "N". Database errors are
 * rethrown as RuntimeException.
 */
package com.selretro.workforce.entities.plant.staticcodes;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.entities.plant.PlantItem;
import com.selretro.workforce.entities.plant.RequiredPlantForm;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;

@DatabaseTable(tableName = "condition_code")
@Root(name = "conditionCodeList")
public class ConditionCode implements IWarningCode {
	private static final String TAG = "ConditionCode";

	private static final long serialVersionUID = 1L;

	private static final String ID = "_id";

	private static final String COMPANY_NO = "company_no";

	private static final String CODE = "code";

	private static final String DESCRIPTION = "description";

	private static final String FORM_REQUIRED = "form_required";

	private static final String FORM_DESC = "form_desc";

	private static final String SHOW_WARNING = "show_warning";

	private static final String CONDITION_CODE_VERSION_ID = "condition_code_version_id";

	/**
	 * Generated by the database and excluded from XML, so a parsed code gets its key only on
	 * insert.
	 */
	@DatabaseField(generatedId = true, columnName = ID)
	@Transient
	public int id;

	/**
	 * Defaults to company 1 when the XML omits companyNo.
	 */
	@DatabaseField(canBeNull = false, columnName = COMPANY_NO, defaultValue = "1")
	@Element(name = "companyNo", required = false)
	public Integer companyNo = 1;

	@DatabaseField(canBeNull = false, columnName = CODE)
	@Element(name = "conditionCode")
	public String code;

	@DatabaseField(canBeNull = false, columnName = DESCRIPTION)
	@Element(name = "description")
	public String description;

	@DatabaseField(canBeNull = false, columnName = FORM_REQUIRED)
	@Element(name = "formRequired")
	public String formRequired;

	@DatabaseField(canBeNull = false, columnName = FORM_DESC, defaultValue = "")
	@Element(name = "formDesc", required = false)
	public String formDesc = "";

	@DatabaseField(canBeNull = false, columnName = SHOW_WARNING)
	@Element(name = "showWarning")
	private String showWarning;

	/**
	 * Required link to the version row; XML does not fill it, so it must be set before create can
	 * insert.
	 */
	@DatabaseField(foreign = true, canBeNull = false, columnName = CONDITION_CODE_VERSION_ID)
	public ConditionCodeVersion version;

	public static ConditionCode findForCompanyAndCode(final DatabaseHelper dBHelper, final int company,
			final String code) {
		try {
			final QueryBuilder<ConditionCode, Integer> queryBuilder = dBHelper.getCachedDao(ConditionCode.class)
					.queryBuilder();
			final Where<ConditionCode, Integer> where = queryBuilder.where();
			where.eq(COMPANY_NO, company).and().eq(CODE, code);
			final List<ConditionCode> resultList = where.query();
			// When several rows share company and code, the first one the query returns is used;
			// no match gives null.
			return resultList.size() > 0 ? resultList.get(0) : null;
		} catch (final SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public static void checkConditionCode(final DatabaseHelper dBHelper, final PlantItem jobPlantItem,
			final Integer jobPlantItemId, final Integer jobItemId) {
		if (jobPlantItem.hasConditionCode()) {
			// The lookup runs only when the property is exactly "true"; "false" is passed as the
			// default, so a missing property skips it.
			if (JobPropertyCode.getProperty(dBHelper,
					"remotejobs.condition.code.lookup", "false")
					.equals("true")) {
				ConditionCode microCode = ConditionCode.findForCompanyAndCode(
						dBHelper, jobPlantItem.company, jobPlantItem.conditionCode);
				// An unknown code is saved as a placeholder, so the next check for the same
				// company and code finds it instead of creating another.
				if (microCode == null) {
					final ConditionCode unknownCode = new ConditionCode();
					unknownCode.createUnknownCode(dBHelper,
							jobPlantItem.company, jobPlantItem.conditionCode);
				} else if (microCode.isFormRequired()) {
					microCode.createRequiredForm(dBHelper, jobPlantItemId,
							jobItemId);
				}
			}
		}
	}

	public static List<ConditionCode> getConditionCodesForCompany(final DatabaseHelper dBHelper,
			final int companyNo) {
		try {
			final QueryBuilder<ConditionCode, Integer> queryBuilder = dBHelper.getCachedDao(ConditionCode.class)
					.queryBuilder();
			final Where<ConditionCode, Integer> where = queryBuilder.where();
			where.eq(COMPANY_NO, companyNo);
			// Returns codes from every version for the company, or an empty list when none match.
			return where.query();
		} catch (final SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean showWarning() {
		// Anything other than exactly "Y", including "y", reads as false.
		return showWarning.equals("Y");
	}

	public void setShowWarning(final boolean value) {
		showWarning = value ? "Y" : "N";
	}

	public String getDescription() {
		return this.description;
	}

	public boolean isFormRequired() {
		// FormRequired.getValue maps every letter except O and M, and also null, to NOT_REQUIRED,
		// so this is true only for codes starting with O or M.
		return FormRequired.getValue(formRequired) != FormRequired.NOT_REQUIRED;
	}

	public boolean isFormMandatory() {
		return FormRequired.getValue(formRequired) == FormRequired.MANDATORY;
	}

	public FormRequired getFormRequired() {
		return FormRequired.getValue(formRequired);
	}

	public String getFormTemplate() {
		return formDesc;
	}

	public ConditionCode create(final DatabaseHelper dBHelper) {
		try {
			return (ConditionCode) dBHelper.getCachedDao(ConditionCode.class).createIfNotExists(this);
		} catch (final SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Copies this code, its description and its form template into a new RequiredPlantForm that is
	 * tagged CONDITION and linked to the given plant item and work item.
	 */
	private void createRequiredForm(final DatabaseHelper dBHelper, final Integer jobPlantItemId, final Integer jobItemId) {
		final RequiredPlantForm form = new RequiredPlantForm();
		form.code = this.code;
		form.setCodeType(CodeType.CONDITION);
		form.jobPlantItemId = jobPlantItemId;
		form.workItemId = jobItemId;
		form.setFormRequired(this.getFormRequired());
		form.codeDesc = this.description;
		form.formName = this.formDesc;
		form.createIfNotExists(dBHelper);
	}

	private void createUnknownCode(final DatabaseHelper dBHelper, final int company, final String code) {
		try {
			// The version is fetched first because the version column cannot be null on insert.
			this.version = this.getVersion(dBHelper);
			this.companyNo = company;
			this.code = code;
			this.description = "Unknown Code - defaulting warning";
			// Placeholder codes never ask for a form, so the warning is their only effect.
			this.formRequired = FormRequired.getValue(FormRequired.NOT_REQUIRED);
			this.formDesc = "";
			this.showWarning = "Y";
			this.create(dBHelper);
		} catch (final SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private ConditionCodeVersion getVersion(final DatabaseHelper dBHelper) throws SQLException {
		final Dao<ConditionCodeVersion, Integer> versionDao = dBHelper.getCachedDao(ConditionCodeVersion.class);
		final List<ConditionCodeVersion> list = versionDao.queryForAll();
		// With no version rows yet, a blank one with id 0 and a zero timestamp is inserted so the
		// placeholder has a parent; otherwise every placeholder shares the first row returned.
		if (list.size() == 0) {
			final ConditionCodeVersion pv = new ConditionCodeVersion();
			pv.setNew();
			return versionDao.createIfNotExists(pv);
		}
		return list.get(0);
	}

}
