/*
 * Holds one schedule-of-rates line on a job: a code, up to five description lines, a unit and four
 * quantities. It is stored per job and is mapped to and from XML under the name jobSorList. Static
 * helpers find, create or delete rows by job id or row id, wrapping SQLException as
 * RuntimeException; refresh and createIfNotExists throw SQLException directly. Completion status
 * is derived only from qtyRequired compared with qtyDone. Description and unit getters turn null
 * into an empty string and trim it.
 */
package com.selretro.workforce.entities.job;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "job_sched_of_rate")
@Root(name="jobSorList") 
public class JobSchedOfRate implements Serializable {

	private static final String LOG_TAG = "JobSchedOfRate";

	private static final String QTY_INVOICED = "qty_invoiced";

	private static final String QTY_DONE = "qty_done";

	private static final String QTY_ORDERED = "qty_ordered";

	private static final String QTY_REQUIRED = "qty_required";

	private static final String UNITM = "unitm";

	private static final String DESC5 = "desc5";

	private static final String DESC4 = "desc4";

	private static final String DESC3 = "desc3";

	private static final String DESC2 = "desc2";

	private static final String DESC1 = "desc1";

	private static final String CODE = "code";

	private static final long serialVersionUID = 1L;

	private static final String JOB_DETAILS_ID = "job_details_id";
	
	public static final String ID = "_id";

	@DatabaseField(columnName=ID, generatedId=true)
	public int id; 
	
	/**
	 * Without auto-refresh, a loaded row's jobDetails holds only the job id, with its other fields
	 * unset.
	 */
	@DatabaseField(columnName=JOB_DETAILS_ID, foreign=true, columnDefinition="integer references job_details(_id) on delete cascade", canBeNull=false)
	public JobDetails jobDetails;

	@DatabaseField(columnName=CODE, canBeNull=true)
	@Element(name="code", required=false)
	public String code;

	@DatabaseField(columnName=DESC1, canBeNull=true)
	@Element(name="description1", required=false)
	private String desc1;

	@DatabaseField(columnName=DESC2, canBeNull=true)
	@Element(name="description2", required=false)
	private String desc2;

	@DatabaseField(columnName=DESC3, canBeNull=true)
	@Element(name="description3", required=false)
	private String desc3;

	@DatabaseField(columnName=DESC4, canBeNull=true)
	@Element(name="description4", required=false)
	private String desc4;

	@DatabaseField(columnName=DESC5, canBeNull=true)
	@Element(name="description5", required=false)
	private String desc5;

	@DatabaseField(columnName=UNITM, canBeNull=true)
	@Element(name="unitm", required=false)
	private String unitm;

	/**
	 * Scale-2 zero by default in memory and in the column; the XML element is required, so a
	 * parsed line must carry the quantity.
	 */
	@DatabaseField(dataType = DataType.BIG_DECIMAL, columnName=QTY_REQUIRED, canBeNull=false, defaultValue="0.00")
	@Element(name="qRequired")
	public BigDecimal qtyRequired = new BigDecimal("0.00");

	@DatabaseField(dataType = DataType.BIG_DECIMAL, columnName=QTY_ORDERED, canBeNull=false, defaultValue="0.00")
	@Element(name="qOrdered")
	public BigDecimal qtyOrdered = new BigDecimal("0.00");

	@DatabaseField(dataType = DataType.BIG_DECIMAL, columnName=QTY_DONE, canBeNull=false, defaultValue="0.00")
	@Element(name="qDone")
	public BigDecimal qtyDone = new BigDecimal("0.00");

	@DatabaseField(dataType = DataType.BIG_DECIMAL, columnName=QTY_INVOICED, canBeNull=false, defaultValue="0.00")
	@Element(name="qToBeInvoiced")
	public BigDecimal qtyInvoiced = new BigDecimal("0.00");

	/**
	 * No mapping annotations, so selection is neither stored in the table nor written to XML.
	 */
	public boolean selected = false;
	
	public JobSchedOfRate() {
	}

	/**
	 * Removes every line of the given job in one statement and returns how many rows were deleted;
	 * zero means the job had none.
	 */
	public static int deleteForJobId(DatabaseHelper dbHelper, int resultId) {
		try {
			Dao<JobSchedOfRate, Integer> jobSorDao = dbHelper.getCachedDao(JobSchedOfRate.class);
			DeleteBuilder<JobSchedOfRate, Integer> db = jobSorDao.deleteBuilder();
			Where<JobSchedOfRate, Integer> where = db.where();
			where.eq(JOB_DETAILS_ID, resultId);
			PreparedDelete<JobSchedOfRate> prepare = db.prepare();
			return jobSorDao.delete(prepare);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public static List<JobSchedOfRate> findForJob(DatabaseHelper dbHelper,
			int resultId) {
		try {
			Dao<JobSchedOfRate, Integer> jobSorDao = dbHelper.getCachedDao(JobSchedOfRate.class);
			QueryBuilder<JobSchedOfRate, Integer> qb = jobSorDao.queryBuilder();
			Where<JobSchedOfRate, Integer> where = qb.where();
			where.eq(JOB_DETAILS_ID, resultId);
			return where.query();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public static JobSchedOfRate findForId(DatabaseHelper dbHelper,
			int entityId) {
		try {
			return dbHelper.getCachedDao(JobSchedOfRate.class).queryForId(entityId);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A missing id is ignored rather than reported.
	 */
	public static void delete(DatabaseHelper dbHelper, int entityId) {
		try {
			Dao<JobSchedOfRate, Integer> jobSorDao = dbHelper.getCachedDao(JobSchedOfRate.class);
			JobSchedOfRate obj = jobSorDao.queryForId(entityId);
			if (obj != null) {
				jobSorDao.delete(obj);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the stored object, either a matching existing row or this one after insertion.
	 */
	public JobSchedOfRate createIfNotExists(DatabaseHelper dbHelper) throws SQLException {
		Dao<JobSchedOfRate, Integer> jobSorDao = dbHelper.getCachedDao(JobSchedOfRate.class);
		return jobSorDao.createIfNotExists(this);
	}

	/**
	 * True when at least one line on that job has exactly this code; the integer argument is the
	 * job id.
	 */
	public static boolean foundOnJob(DatabaseHelper dbHelper, Integer integer,
			String code) {
		try {
			Dao<JobSchedOfRate, Integer> jobSorDao = dbHelper.getCachedDao(JobSchedOfRate.class);
			QueryBuilder<JobSchedOfRate, Integer> qb = jobSorDao.queryBuilder();
			return qb.where().eq(JOB_DETAILS_ID, integer).and().eq(CODE, code).query().size() > 0;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public void create(DatabaseHelper dbHelper) {
		try {
			Dao<JobSchedOfRate, Integer> jobSorDao = dbHelper.getCachedDao(JobSchedOfRate.class);
			jobSorDao.create(this);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public void update(DatabaseHelper dbHelper) {
		try {
			Dao<JobSchedOfRate, Integer> jobSorDao = dbHelper.getCachedDao(JobSchedOfRate.class);
			jobSorDao.update(this);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public void refresh(DatabaseHelper dbHelper) throws SQLException {
		Dao<JobSchedOfRate, Integer> jobSorDao = dbHelper.getCachedDao(JobSchedOfRate.class);
		jobSorDao.refresh(this);
	}

	/**
	 * Complete only when the required quantity is non-zero and equals done. compareTo ignores
	 * scale, so 2.00 and 2.0 are equal.
	 */
	public boolean isComplete() {
		BigDecimal zero = BigDecimal.ZERO;
		if (qtyRequired.compareTo(zero) != 0) {
			return qtyRequired.compareTo(qtyDone) == 0;
		}
		return false;
	}

	/**
	 * True only when both required and done are zero, whatever their scale; e.g. 0.00 and 0.0
	 * give true.
	 */
	public boolean notRequired() {
		BigDecimal zero = BigDecimal.ZERO;
		if (qtyRequired.compareTo(zero) == 0) {
			return qtyRequired.compareTo(qtyDone) == 0;
		}
		return false;
	}

	/**
	 * Outstanding whenever neither rule holds; e.g. required 3 with done 1 is outstanding, and so
	 * is required 0 with done 2, since notRequired needs done to be zero too.
	 */
	public boolean isOutstanding() {
		return !(isComplete() || notRequired());
	}

	public String getDesc1() {
		return checkDesc(desc1); 
	}

	public void setDesc1(String desc1) {
		this.desc1 = desc1;
	}

	public String getDesc2() {
		return checkDesc(desc2);
	}

	public void setDesc2(String desc2) {
		this.desc2 = desc2;
	}

	public String getDesc3() {
		return checkDesc(desc3);
	}

	public void setDesc3(String desc3) {
		this.desc3 = desc3;
	}

	public String getDesc4() {
		return checkDesc(desc4);
	}

	public void setDesc4(String desc4) {
		this.desc4 = desc4;
	}

	public String getDesc5() {
		return checkDesc(desc5);
	}

	public void setDesc5(String desc5) {
		this.desc5 = desc5;
	}
	
	/**
	 * Returns a trimmed copy and leaves the field itself unchanged.
	 */
	private String checkDesc(String val) {
		if (val == null) {
			val = "";
		}
		return val.trim();
	}

	/**
	 * Skips null and empty values and puts a single space between the parts kept; e.g. "Dig",
	 * null, "trench" becomes "Dig trench".
	 */
	private void check(StringBuilder sb, String val) {
		if (val != null && !val.equals("")) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(val.trim());
		}
	}

	public String getAllDescriptions() {
		StringBuilder sb = new StringBuilder();
		check(sb, desc1);
		check(sb, desc2);
		check(sb, desc3);
		check(sb, desc4);
		check(sb, desc5);
		return sb.toString();
	}

	/**
	 * The fields are lower-cased but the filter is not, so a caller must pass a lower-case filter
	 * for case-insensitive matching; e.g. "pipe" matches the code "PIPE100".
	 */
	public boolean sorContains(CharSequence filterString) {
		return code.toLowerCase().contains(filterString) || 
			getDesc1().toLowerCase().contains(filterString) ||
			getDesc2().toLowerCase().contains(filterString) ||
			getDesc3().toLowerCase().contains(filterString) ||
			getDesc4().toLowerCase().contains(filterString) ||
			getDesc5().toLowerCase().contains(filterString);
	}

	/**
	 * Unlike the description getters, this one stores the empty string back into the field when it
	 * was null.
	 */
	public String getUnitM() {
		if (unitm == null) {
			unitm = "";
		}
		return unitm.trim();
	}

	public void setUnitm(String unitm) {
		this.unitm = unitm;
	};
}
