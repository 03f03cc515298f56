package com.selretro.workforce.entities.job.staticcodes;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * This class represents an allowed progression from one job status to another in the database.
 */
@DatabaseTable(tableName = "status_progress_code")
@Root(name = "statusProgressList")
public class StatusProgressCode {

	private static final String SEQUENCE_ID = "sequence_id";

	/**
	 * This is the column name constant for the unique Id
	 */
	private static final String ID = "_id";

	/**
	 * This is the column name constant for the status progress code version.
	 */
	private static final String STATUS_PROGRESS_CODE_VERSION_ID = "status_progress_code_version_id";

	/**
	 * This is the column name constant for the next status.
	 */
	private static final String NEXT_STATUS = "next_status";

	/**
	 * This is the column name constant for the current status.
	 */
	private static final String CURRENT_STATUS = "current_status";

	/**
	 * This is a surrogate key value uesed to identify this specific table instance.
	 */
	@DatabaseField(columnName = ID, generatedId = true)
	public int id;

	@DatabaseField(foreign = true, columnName = STATUS_PROGRESS_CODE_VERSION_ID, canBeNull = false)
	public StatusProgressCodeVersion version;

	/**
	 * This is the status a job can move on to.
	 */
	@DatabaseField(columnName = NEXT_STATUS, canBeNull = false, foreign = true, indexName = "idx_status_progress_2")
	@Element
	public JobStatusCode nextStatus;

	/**
	 * This is the status a job moves on from.
	 */
	@DatabaseField(columnName = CURRENT_STATUS, foreign = true, canBeNull = false, indexName = "idx_status_progress_1")
	@Element(name = "jobStatusCode")
	public JobStatusCode currentStatus;

	/**
	 * This is used to relate the status to the order.
	 */
	@DatabaseField(columnName = SEQUENCE_ID, canBeNull = false)
	public Integer sequenceId = 1;

	private static final String LOG_TAG = "StatusProgressCode";

	/**
	 * Returns the statuses a job in jobStatusCode may move to, ordered by sequenceId. Each next
	 * status is refreshed because foreign fields load with only their id.
	 */
	public static List<JobStatusCode> findForStatusCode(DatabaseHelper databaseHelper, JobStatusCode jobStatusCode) {
		try {
			Dao<JobStatusCode, Integer> jobStatusCodeDao = databaseHelper.getCachedDao(JobStatusCode.class);
			Dao<StatusProgressCode, Integer> dao = databaseHelper.getCachedDao(StatusProgressCode.class);
			QueryBuilder<StatusProgressCode, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.orderBy(SEQUENCE_ID, true);
			Where<StatusProgressCode, Integer> where = queryBuilder.where();

			where.eq(CURRENT_STATUS, jobStatusCode.id);

			List<StatusProgressCode> results = where.query();

			List<JobStatusCode> allnext = new ArrayList<JobStatusCode>();
			for (int i = 0; i < results.size(); i++) {
				StatusProgressCode code = results.get(i);

				// Issues one query per result row.
				jobStatusCodeDao.refresh(code.nextStatus);
				allnext.add(code.nextStatus);
			}

			return allnext;

		} catch (SQLException e) {
			// SQLException is wrapped as unchecked, so callers are not forced to handle it.
			throw new RuntimeException(e);
		}
	}

}
