/*
 * Keeps work-schedule rows in the work_schedule table, each tied to one JobDetails row, using
 * OrmLite DAOs taken from DatabaseHelper. The code and description fields also map to XML elements
 * for Simple XML. The static finders and deleteForJobId filter on the job_details_id foreign key
 * column. createForOld builds and inserts a schedule from a bare code string, and create, update
 * and delete write the instance itself. SQLExceptions are wrapped in RuntimeException, except in
 * findAll and create, which declare them, and in findForJobId, which logs them and returns an
 * empty list.
 */
package com.selretro.workforce.entities.job;

import android.provider.BaseColumns;
import android.util.Log;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "work_schedule")
@Root(name = "WorkSchedule")
public class WorkSchedule implements Serializable {
	/**
	 * Tag used by the Log.e call in findForJobId.
	 */
	private final static String LOG_TAG = "SentForm";
	private static final long serialVersionUID = 1L;

	/**
	 * Column names are shared by the field annotations and the query builders, so renaming one
	 * here changes both the schema and the queries.
	 */
	private static final String JOB_DETAILS_ID = "job_details_id";
	private static final String ID = BaseColumns._ID;
	private static final String CODE = "code";
	private static final String DESCRIPTION = "description";

	//==========================================================
	//			Static methods.
	//==========================================================

	public static List<WorkSchedule> findAll(DatabaseHelper helper) throws SQLException {
		// Returns every row in no set order, and a SQLException reaches the caller unchanged.
		Dao<WorkSchedule, Integer> dao = helper.getCachedDao(WorkSchedule.class);
		return dao.queryForAll();
	}
	
	/**
	 * Loads the schedule by primary key, then refreshes its JobDetails so that all of the parent's
	 * columns are filled in, not just its id.
	 */
	public static WorkSchedule findForId(DatabaseHelper helper, int id) {
		WorkSchedule schedule = null;
		try {
			Dao<WorkSchedule, Integer> dao = helper.getCachedDao(WorkSchedule.class);
			Dao<JobDetails, Integer> jobDetailsDao = helper.getCachedDao(JobDetails.class);
			schedule = dao.queryForId(id);

			// Reads the job's current columns from the database into the JobDetails object the
			// schedule refers to.
			jobDetailsDao.refresh(schedule.jobDetails);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		return schedule;
	}
	
	/**
	 * Returns the schedules whose job_details_id equals the id of the JobDetails found for jobId.
	 * Any exception is logged and the empty list made here is returned, so callers get an empty
	 * list rather than an exception.
	 */
	public static List<WorkSchedule> findForJobId(DatabaseHelper helper, int jobId) {
		List<WorkSchedule> list = new ArrayList<WorkSchedule>();
		
		try {
			Dao<WorkSchedule, Integer> dao = helper.getCachedDao(WorkSchedule.class);
			
			// The filter uses the id read from the loaded JobDetails, not jobId directly.
			JobDetails details = JobDetails.findForId(helper, jobId);

			QueryBuilder<WorkSchedule, Integer> queryBuilder = dao.queryBuilder();
			Where<WorkSchedule, Integer> where = queryBuilder.where();
			where.eq(JOB_DETAILS_ID, details.id);
			list = queryBuilder.query();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unable to load work schedules", e);
		}

		return list;
	}

	/**
	 * Inserts a schedule that holds only a code, with a null or empty code inserting nothing. For
	 * example, code "X1" for job J gives a row with code X1, description N/A and job_details_id
	 * equal to J's id.
	 */
	public static void createForOld(DatabaseHelper helper, String code, JobDetails job) {
		try {
			if (code != null && code.length() > 0) {
				WorkSchedule schedule = new WorkSchedule();
				schedule.code = code;
				// The description column is non-null, so a placeholder text is stored.
				schedule.description = "N/A";
				schedule.jobDetails = job;

				schedule.create(helper);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Deletes every schedule whose job_details_id equals jobId in one DELETE statement and returns
	 * the row count OrmLite reports. On a SQLException the message is printed to standard output,
	 * then the exception is rethrown unchecked.
	 */
	public static int deleteForJobId(DatabaseHelper helper, int jobId) {
		int records=0;
		
		try {
			Dao<WorkSchedule, Integer> dao = helper.getCachedDao(WorkSchedule.class);
			
			DeleteBuilder<WorkSchedule, Integer> builder = dao.deleteBuilder();
			Where<WorkSchedule, Integer> where = builder.where();
			where.eq(JOB_DETAILS_ID, jobId);
			
			// prepare turns the where clause into a single prepared delete, so the rows are never
			// loaded into memory.
			records = dao.delete(builder.prepare());
		} catch (SQLException e) {
			System.out.println("ERROR deleting work schedule for Job ID: "+jobId+" - "+e.getMessage());
			throw new RuntimeException(e);
		}

		return records;
	}
	
	//==========================================================
	//			Instance methods.
	//==========================================================

	@DatabaseField(columnName = ID, generatedId = true)
	public int id;

	/**
	 * The foreign key column holds the JobDetails id. The column definition tells the database to
	 * delete schedules when their job_details row is deleted. foreignAutoRefresh loads the job's
	 * fields each time a schedule is read.
	 */
	@DatabaseField(columnName = JOB_DETAILS_ID, canBeNull = false,
			columnDefinition = "integer references job_details(_id) on delete cascade", foreign=true, foreignAutoRefresh=true)
	public JobDetails jobDetails;

	@Element(name = "code")
	@DatabaseField(columnName = CODE, canBeNull = false)
	public String code;

	@Element(name = "description")
	@DatabaseField(columnName = DESCRIPTION, canBeNull = false)
	public String description;

	/**
	 * With generatedId, the database assigns the key and OrmLite writes it back into id after the
	 * insert.
	 */
	public void create(DatabaseHelper helper) throws SQLException {
		Dao<WorkSchedule, Integer> dao = helper.getCachedDao(WorkSchedule.class);

		dao.create(this);
	}

	/**
	 * Updates all columns of the row whose _id matches this object's id.
	 */
	public void update(DatabaseHelper helper) {
		try {
			Dao<WorkSchedule, Integer> dao = helper.getCachedDao(WorkSchedule.class);

			dao.update(this);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Removes the row matched by this object's id.
	 */
	public void delete(DatabaseHelper helper) {
		try {
		Dao<WorkSchedule, Integer> dao = helper.getCachedDao(WorkSchedule.class);

		dao.delete(this);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public JobDetails getJobDetails() {
		return jobDetails;
	}

	public void setJobDetails(JobDetails jobDetails) {
		this.jobDetails = jobDetails;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
