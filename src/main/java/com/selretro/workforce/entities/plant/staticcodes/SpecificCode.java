/*
 * Holds one specific code row for plant warnings, keyed by company number and code and linked to
 * the SpecificCodeVersion it was delivered in. XML supplies the code, description, warning flag
 * and form settings, while the generated id is transient and the version link is set in code. The
 * accessors turn the stored strings into booleans: showWarning compares against Y and the form
 * checks defer to FormRequired. findForCompanyAndCode is the lookup for a given company and code.
 */
package com.selretro.workforce.entities.plant.staticcodes;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.xml.EmptyStringConvertor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;
import org.simpleframework.xml.convert.Convert;

@DatabaseTable(tableName = "specific_code")
@Root(name = "specificCodeList")
public class SpecificCode implements IWarningCode
{
	private static final long serialVersionUID = 1L;
	private static final String ID = "_id";
	private static final String SPECIFIC_CODE_VERSION_ID = "specific_code_version_id";
	private static final String CODE = "code";
	private static final String DESCRIPTION = "description";
	private static final String SHOW_WARNING = "show_warning";
	private static final String FORM_REQUIRED = "form_required";
	private static final String COMPANY_NO = "company_no";
	private static final String FORM_DESC = "form_desc";

	@DatabaseField(columnName = ID, generatedId = true)
	@Transient
	public int id;

	@DatabaseField(columnName = SPECIFIC_CODE_VERSION_ID, foreign = true, canBeNull = false)
	public SpecificCodeVersion version;

	@DatabaseField(columnName = CODE, canBeNull = false)
	@Element(name = "specificCode")
	public String code;

	@DatabaseField(columnName = DESCRIPTION, canBeNull = false)
	@Element(name = "description")
	public String description;

	@DatabaseField(columnName = SHOW_WARNING, canBeNull = false)
	@Element(name = "showWarning")
	public String showWarning;

	@DatabaseField(columnName = FORM_REQUIRED, canBeNull = false)
	@Element(name = "formRequired")
	@Convert(EmptyStringConvertor.class)
	public String formRequired;

	/**
	 * Defaults to 1 both in the table and when the optional XML element is missing, since the
	 * field initializer is kept.
	 */
	@DatabaseField(columnName = COMPANY_NO, canBeNull = false, defaultValue = "1")
	@Element(name = "companyNo", required = false)
	public Integer companyNo = 1;

	/**
	 * Optional in XML; when absent, the form template stays the empty string instead of null.
	 */
	@DatabaseField(columnName = FORM_DESC, canBeNull = false, defaultValue = "")
	@Element(name = "formDesc", required = false)
	public String formDesc = "";

	public SpecificCode()
	{

	}

	public boolean showWarning()
	{
		// True only for exactly Y; N, y or blank give false, and a null value throws
		// NullPointerException.
		return showWarning.equals("Y");
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	/**
	 * Is the form required for this warning code
	 */
	public boolean isFormRequired()
	{
		// Every value that FormRequired.getValue maps to something other than NOT_REQUIRED counts,
		// so a mandatory form is also a required one.
		return FormRequired.getValue(this.formRequired) != FormRequired.NOT_REQUIRED;
	}

	/**
	 * Does form have to be filled in
	 */
	public boolean isFormMandatory()
	{
		return FormRequired.getValue(this.formRequired) == FormRequired.MANDATORY;
	}

	/**
	 * Get form template
	 */
	public String getFormTemplate()
	{
		return formDesc;
	}

	public static SpecificCode findForCompanyAndCode(DatabaseHelper dh, int companyNo, String code)
	{
		try
		{
			Dao<SpecificCode, Integer> dao = dh.getCachedDao(SpecificCode.class);
			QueryBuilder<SpecificCode, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq(SpecificCode.COMPANY_NO, companyNo).and().eq(SpecificCode.CODE, code);
			List<SpecificCode> list = queryBuilder.query();
			// Only the first match is returned when several rows share company and code; no match
			// gives null, and a SQLException is rethrown unchecked.
			return list.size() > 0 ? list.get(0) : null;
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}
}
