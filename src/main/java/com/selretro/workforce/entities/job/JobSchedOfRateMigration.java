/*
 * Maps rows of the job_sched_of_rate table to objects that link one job to one schedule-of-rate
 * entry and carry four decimal quantities. findAll loads every row through the helper's cached
 * DAO, then refreshes each linked SchedOfRateMigration so that its other columns are filled in and
 * not just its id. An SQLException is rethrown as an unchecked RuntimeException, so callers need
 * no checked handling.
 */
package com.selretro.workforce.entities.job;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.staticcodes.SchedOfRateMigration;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "job_sched_of_rate")
public class JobSchedOfRateMigration implements Serializable
{
	public static final String ID = "_id";
	private static final String LOG_TAG = JobSchedOfRateMigration.class.getSimpleName();
	private static final String JOB_DETAILS_ID = "job_details_id";
	private static final String SCHED_OF_RATE_ID = "sched_of_rate_id";
	private static final String QTY_REQUIRED = "qty_required";
	private static final String QTY_ORDERED = "qty_ordered";
	private static final String QTY_DONE = "qty_done";
	private static final String QTY_INVOICED = "qty_invoiced";
	private static final long serialVersionUID = 1L;

	@DatabaseField(columnName = ID, generatedId = true)
	public int id;

	/**
	 * Each row must reference a job, and the column definition makes the database delete these
	 * rows when their job_details row is deleted.
	 */
	@DatabaseField(columnName = JOB_DETAILS_ID, canBeNull = false, foreign = true, columnDefinition = "integer references job_details(_id) on delete cascade")
	public JobDetails jobDetails;

	@DatabaseField(columnName = SCHED_OF_RATE_ID, canBeNull = false, foreign = true)
	public SchedOfRateMigration schedOfRate;

	/**
	 * The quantity starts at 0.00 both in the Java field and in the column default, so a new
	 * object and a row inserted without this column both hold zero with scale two.
	 */
	@DatabaseField(columnName = QTY_REQUIRED, canBeNull = false, dataType = DataType.BIG_DECIMAL, defaultValue = "0.00")
	public BigDecimal qtyRequired = new BigDecimal("0.00");

	@DatabaseField(columnName = QTY_ORDERED, canBeNull = false, dataType = DataType.BIG_DECIMAL, defaultValue = "0.00")
	public BigDecimal qtyOrdered = new BigDecimal("0.00");

	@DatabaseField(columnName = QTY_DONE, canBeNull = false, dataType = DataType.BIG_DECIMAL, defaultValue = "0.00")
	public BigDecimal qtyDone = new BigDecimal("0.00");

	@DatabaseField(columnName = QTY_INVOICED, canBeNull = false, dataType = DataType.BIG_DECIMAL, defaultValue = "0.00")
	public BigDecimal qtyInvoiced = new BigDecimal("0.00");

	/**
	 * This field has no DatabaseField annotation, so it is never stored and always reads false on
	 * objects loaded by findAll.
	 */
	public boolean selected = false;

	public static List<JobSchedOfRateMigration> findAll(DatabaseHelper helper)
	{
		try
		{
			Dao<JobSchedOfRateMigration, Integer> dao = helper.getCachedDao(JobSchedOfRateMigration.class);
			Dao<SchedOfRateMigration, Integer> schedDao = helper.getCachedDao(SchedOfRateMigration.class);

			List<JobSchedOfRateMigration> jsorList = dao.queryForAll();
			// A foreign field declared this way is loaded holding only its id; the refresh reads
			// the rest of the linked row, costing one query per row.
			for (JobSchedOfRateMigration jsor : jsorList)
				schedDao.refresh(jsor.schedOfRate);

			return jsorList;
		}
		catch (SQLException exception)
		{
			throw new RuntimeException(exception);
		}
	}

}
