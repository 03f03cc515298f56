/*
 * Stores health codes in the health_code table, parsed from XML and each tied to a
 * HealthCodeVersion row, in the same way condition codes are handled. checkHealthCode takes a
 * plant item that carries a health code and, when the remotejobs.health.code.lookup property is
 * "true", looks the code up for the item's company. A missing code is inserted as a placeholder
 * that shows a warning and needs no form. A found code that asks for a form produces a
 * RequiredPlantForm of type HEALTH. Database failures surface as RuntimeException.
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

@DatabaseTable(tableName = "health_code")
@Root(name = "healthCodeList")
public class HealthCode implements IWarningCode {
	private static final String TAG = "HealthCode";

	private static final long serialVersionUID = 1L;

	private static final String ID = "_id";

	private static final String COMPANY_NO = "company_no";

	private static final String CODE = "code";

	private static final String DESCRIPTION = "description";

	private static final String FORM_REQUIRED = "form_required";

	private static final String FORM_DESC = "form_desc";

	private static final String SHOW_WARNING = "show_warning";

	private static final String HEALTH_CODE_VERSION_ID = "health_code_version_id";

	/**
	 * Generated by the database and ignored by XML, so a parsed code holds 0 here until it is
	 * inserted.
	 */
	@DatabaseField(generatedId = true, columnName = ID)
	@Transient
	public int id;

	/**
	 * Falls back to company 1 when companyNo is absent from the XML.
	 */
	@DatabaseField(canBeNull = false, columnName = COMPANY_NO, defaultValue = "1")
	@Element(name = "companyNo", required = false)
	public Integer companyNo = 1;

	@DatabaseField(canBeNull = false, columnName = CODE)
	@Element(name = "healthCode")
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

	/**
	 * Public and written directly, with no setter; showWarning() treats only "Y" as true.
	 */
	@DatabaseField(canBeNull = false, columnName = SHOW_WARNING)
	@Element(name = "showWarning")
	public String showWarning;

	/**
	 * Must be set before insert because the column is non-null; XML does not fill it.
	 */
	@DatabaseField(foreign = true, canBeNull = false, columnName = HEALTH_CODE_VERSION_ID)
	public HealthCodeVersion version;

	public static HealthCode findForCompanyAndCode(final DatabaseHelper dBHelper, final int company,
			final String code) {
		try {
			final QueryBuilder<HealthCode, Integer> queryBuilder = dBHelper.getCachedDao(HealthCode.class)
					.queryBuilder();
			final Where<HealthCode, Integer> where = queryBuilder.where();
			where.eq(COMPANY_NO, company).and().eq(CODE, code);
			final List<HealthCode> resultList = where.query();
			// The first row wins when company and code are duplicated; null when nothing matches.
			return resultList.size() > 0 ? resultList.get(0) : null;
		} catch (final SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public static void checkHealthCode(final DatabaseHelper dBHelper, final PlantItem jobPlantItem,
			final Integer jobPlantItemId, final Integer jobItemId) {
		if (jobPlantItem.hasHealthCode()) {
			// Any property value other than "true", including the default "false", skips the
			// lookup entirely.
			if (JobPropertyCode.getProperty(dBHelper, "remotejobs.health.code.lookup", "false")
					.equals("true")) {
				final HealthCode microCode = HealthCode.findForCompanyAndCode(dBHelper, jobPlantItem.company,
						jobPlantItem.healthCode);
				// Saving the placeholder means later checks for this company and code find it
				// instead of inserting again.
				if (microCode == null) {
					final HealthCode unknownCode = new HealthCode();
					unknownCode.createUnknownCode(dBHelper, jobPlantItem.company, jobPlantItem.healthCode);
				} else if (microCode.isFormRequired()) {
					microCode.createRequiredForm(dBHelper, jobPlantItemId, jobItemId);
				}
			}
		}
	}

	public boolean showWarning() {
		return showWarning.equals("Y");
	}

	public String getDescription() {
		return this.description;
	}

	public boolean isFormRequired() {
		// True for codes starting with "O" or "M"; any other letter, an empty string or null maps
		// to NOT_REQUIRED.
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

	public HealthCode create(final DatabaseHelper dBHelper) {
		try {
			// createIfNotExists inserts only when no row with this id exists; otherwise the stored
			// row comes back unchanged.
			return (HealthCode) dBHelper.getCachedDao(HealthCode.class).createIfNotExists(this);
		} catch (final SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the form record from this code's letter, description, form requirement and template,
	 * linked to the given plant item and work item.
	 */
	private void createRequiredForm(final DatabaseHelper dBHelper, final Integer jobPlantItemId, final Integer jobItemId) {
		final RequiredPlantForm form = new RequiredPlantForm();
		form.code = this.code;
		form.setCodeType(CodeType.HEALTH);
		form.jobPlantItemId = jobPlantItemId;
		form.workItemId = jobItemId;
		form.setFormRequired(this.getFormRequired());
		form.codeDesc = this.description;
		form.formName = this.formDesc;
		form.createIfNotExists(dBHelper);
	}

	private void createUnknownCode(final DatabaseHelper dBHelper, final int company, final String code) {
		try {
			// The version is resolved before the fields are filled, because the insert fails
			// without it.
			this.version = this.getVersion(dBHelper);
			this.companyNo = company;
			this.code = code;
			this.description = "Unknown Code - defaulting warning";
			this.formRequired = FormRequired.getValue(FormRequired.NOT_REQUIRED);
			this.formDesc = "";
			this.showWarning = "Y";
			this.create(dBHelper);
		} catch (final SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reuses the first version row; on an empty table it inserts a fresh one from setNew, so
	 * placeholders always have a parent.
	 */
	private HealthCodeVersion getVersion(final DatabaseHelper dBHelper) throws SQLException {
		final Dao<HealthCodeVersion, Integer> versionDao = dBHelper.getCachedDao(HealthCodeVersion.class);
		final List<HealthCodeVersion> list = versionDao.queryForAll();
		if (list.size() == 0) {
			final HealthCodeVersion hcv = new HealthCodeVersion();
			hcv.setNew();
			return versionDao.createIfNotExists(hcv);
		}
		return list.get(0);
	}
}
