/*
 * Keeps form_detail_code rows, each holding a name, a title, XML bytes, a version number, a
 * removal flag and a helper class name, and each linked to a FormDetailCodeVersion. Listing loads
 * every row ordered by title and keeps only those that isForm accepts. The menu variant keeps at
 * most five of them but counts every form into a FormCounter. Lookups by name or title load all
 * rows and compare lower-cased text in Java, returning the first match or null.
 */
package com.selretro.workforce.entities.job.staticcodes;

import android.provider.BaseColumns;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.xml.EmptyStringConvertor;
import com.selretro.workforce.job.form.FormCounter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@DatabaseTable(tableName = "form_detail_code")
@Root(name = "formDetailCodeList")
public class FormDetailCode {
	private static String TAG = FormDetailCode.class.getCanonicalName();
	
	private static final String ID = BaseColumns._ID;
	private static final String NAME = "name";
	private static final String TITLE = "title";
	private static final String FORM_DETAIL_CODE_VERSION_ID = "form_detail_code_version_id";
	private static final String FORM_VERSION = "form_version";
    private static final String LAST_AMENDED = "last_amended";
    private static final String FORM_HELPER_CLASS = "form_helper_class";
    private static final String FORM_XML = "form_xml";
	private static final String TO_BE_REMOVED = "to_be_removed";

	/**
	 * For example, eight forms give a FormCounter whose forms list holds the first five by title
	 * and whose numberOfForms is 8.
	 */
	public static FormCounter findForMenu(DatabaseHelper helper) {
		FormCounter counter = new FormCounter();
		
		counter.forms = findAll(helper, counter);
				
		return counter;
	}
	
	/**
	 * Passing a null counter returns every form with no cap.
	 */
	public static List<FormDetailCode> findAll(DatabaseHelper helper) {
		return findAll(helper, null);
	}
	
	/*
	 * A code is a form unless its title ends with
	 * .sqlite, .csv, .prt or .png.
	 */
	public static boolean isForm(FormDetailCode formDetailCode) {
		// The suffix check is case-sensitive, so a title of "data.CSV" still counts as a form, and
		// the title must be non-null.
		return (!formDetailCode.title.endsWith(".sqlite") && !formDetailCode.title.endsWith(".csv") && !formDetailCode.title.endsWith(".prt") && !formDetailCode.title.endsWith(".png"));
	}
	
	/**
	 * Reads all rows in ascending title order and filters them with isForm. With a counter, only
	 * the first five forms are added, but count keeps rising for every form. With a null counter,
	 * every form is added.
	 */
	private static List<FormDetailCode> findAll(DatabaseHelper helper, FormCounter counter) {
		List<FormDetailCode> returnList = null;

		try {
			Dao<FormDetailCode, Integer> dao = helper.getCachedDao(FormDetailCode.class);

			QueryBuilder<FormDetailCode, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.orderBy(TITLE, true);
			List<FormDetailCode> list = queryBuilder.query();

			returnList = new ArrayList<FormDetailCode>();
			
			int count=0;
			for(FormDetailCode formDetailCode: list) {
				if (isForm(formDetailCode)) { 
					if (counter != null) {
						if (count < 5) returnList.add(formDetailCode);
					} else {
						returnList.add(formDetailCode);
					}
					count++;
				}
			}
			
			// The count includes forms past the fifth, so it can exceed the size of the returned
			// list.
			if (counter != null) counter.numberOfForms = count;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		return returnList;
	}
	
    /**
     * Only the title is set, and name and formXml stay null, so toString shows "Please Select".
     */
    public static FormDetailCode forList() {
    	FormDetailCode formDetailCode = new FormDetailCode();
    	
    	formDetailCode.title = "Please Select";
    	
    	return formDetailCode;
    }

    /**
     * Returns null when no row has this id.
     */
    public static FormDetailCode findForId(DatabaseHelper helper, int id) {
    	FormDetailCode formDetailCode = null;

		try {
			Dao<FormDetailCode, Integer> dao = helper.getCachedDao(FormDetailCode.class);

			formDetailCode = dao.queryForId(id);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		return formDetailCode;
    }
    
    /**
     * Cuts the argument at its first dot and lower-cases it, then compares it with each row's
     * lower-cased name. For example, "Survey.v2.xml" becomes "survey" and matches a stored name
     * "Survey".
     */
    public static FormDetailCode findForFormName(DatabaseHelper helper, String name) {
    	FormDetailCode formDetailCode = null;

		try {
			int dotIndex = name.indexOf(".");
			if (dotIndex != -1) {
				name = name.substring(0, dotIndex).toLowerCase();
			} else {
				name = name.toLowerCase();
			}

			Dao<FormDetailCode, Integer> dao = helper.getCachedDao(FormDetailCode.class);
			// Every row is loaded and the comparison runs in Java rather than in SQL.
			List<FormDetailCode> list = dao.queryForAll();
			for(FormDetailCode code: list) {
				if (code.name.toLowerCase().equals(name)) {
					formDetailCode = code;

					//
					//	Found the one we need - return it!
					//
					return formDetailCode;	
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		return formDetailCode;
    }
    
    /**
     * Applies the same trimming to the title and then delegates. For example, "Report.pdf" becomes
     * "report", which matches a stored title "REPORT" but not "report.pdf".
     */
    public static FormDetailCode findForFormTitle(DatabaseHelper helper, String title) {
    	FormDetailCode formDetailCode = null;
    	
    	int dotIndex = title.indexOf(".");
    	if (dotIndex != -1) {
    		title = title.substring(0, dotIndex).toLowerCase();
    	} else {
    		title = title.toLowerCase();
    	}

    	formDetailCode = findForFormTitleFull(helper, title);

    	return formDetailCode;
    }

    /**
     * The argument is compared as given against each lower-cased title, so only a lower-case
     * argument can match. "report.pdf" finds a stored "Report.pdf", and "Report.pdf" finds
     * nothing.
     */
    public static FormDetailCode findForFormTitleFull(DatabaseHelper helper, String title) {
    	FormDetailCode formDetailCode = null;

		try {
			Dao<FormDetailCode, Integer> dao = helper.getCachedDao(FormDetailCode.class);
			List<FormDetailCode> list = dao.queryForAll();
			for(FormDetailCode code: list) {
				if (code.title.toLowerCase().equals(title)) {
					formDetailCode = code;

					//
					//	Found the one we need - return it!
					//
					return formDetailCode;	
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		return formDetailCode;
    }

    /**
     * No trimming is done here, and as with titles, only a lower-case argument can equal the
     * lower-cased stored names.
     */
    public static FormDetailCode findForFormNameFull(DatabaseHelper helper, String name) {
    	FormDetailCode formDetailCode = null;
    	
		try {
			Dao<FormDetailCode, Integer> dao = helper.getCachedDao(FormDetailCode.class);
			List<FormDetailCode> list = dao.queryForAll();
			for(FormDetailCode code: list) {
				if (code.name.toLowerCase().equals(name)) {
					formDetailCode = code;
					
					//
					//	Found the one we need - return it!
					//
					return formDetailCode;	
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
    
		return formDetailCode;
    }
    
    @DatabaseField(columnName = ID, generatedId = true)
	public int id;

    @Element(name="formDetailCode")
    @DatabaseField(columnName = NAME, canBeNull = false, uniqueIndexName = "idx_form_detail_1")
    public String name;

    @Element
    @DatabaseField(columnName = TITLE, canBeNull = false)
    public String title;
    
    @Element
    @DatabaseField(columnName = FORM_XML, canBeNull = false, dataType=DataType.BYTE_ARRAY)
    public byte[] formXml;

    /**
     * The initializer and the column default both give 1 when the element is absent.
     */
    @Element(required=false)
    @DatabaseField(columnName = FORM_VERSION, canBeNull = false, defaultValue = "1")
    public Integer formVersion = 1;

    @Element(required=false)
    @DatabaseField(columnName = TO_BE_REMOVED, canBeNull = false, defaultValue = "0")
    public Integer toBeRemoved = 0;
    
    @Element(required=false)
    @DatabaseField(columnName = FORM_HELPER_CLASS, canBeNull = false, defaultValue = "")
	@Convert(EmptyStringConvertor.class)
    public String formHelperClass = "";
    
    @Element(required=false)
    @DatabaseField(columnName = LAST_AMENDED, canBeNull = false)
    public Date lastAmended = new Date();
    
    /**
     * Only the version's id is stored, with no auto-refresh.
     */
    @DatabaseField(columnName = FORM_DETAIL_CODE_VERSION_ID, canBeNull = false, foreign = true)
    public FormDetailCodeVersion version;
    
	@Override
	public String toString() {
		return this.title;
	}
	
}
