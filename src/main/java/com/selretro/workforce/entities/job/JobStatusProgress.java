package com.selretro.workforce.entities.job;

import android.util.Log;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.staticcodes.JobStatusCode;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.MessagingException;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "job_status_progress")
@Root(name = "JobStatusProgress", strict = false)
public class JobStatusProgress implements SummaryData, Serializable
{
	private static final String LOG_TAG = JobStatusProgress.class.getSimpleName();
	public static final String ID = "_id";
	private static final String JOB_DETAILS_ID = "job_details_id";
	private static final String PROGRESS_DATE = "progress_date";
	private static final String JOB_STATUS_ID = "job_status_id";
	private static final String START_MILEAGE = "start_mileage";
	private static final String ETA_DATE = "eta";
	private static final String ETD_DATE = "etd";
	private static final String USER_DATE = "user_date";
	private static final String END_MILEAGE = "end_mileage";
	private static final String PROGRESS_COMMENT = "progress_comment";
	private static final long serialVersionUID = 1L;

	@DatabaseField(columnName = ID, generatedId = true)
	@Element
	public int id;

	/**
	 * Each entry must belong to a job and is deleted with it. This field has no Element
	 * annotation, so the job is not part of the XML form.
	 */
	@DatabaseField(columnName = JOB_DETAILS_ID, canBeNull = false, foreign = true, columnDefinition = "integer references job_details(_id) on delete cascade")
	public JobDetails jobDetails;

	@DatabaseField(columnName = PROGRESS_DATE, canBeNull = false, dataType = DataType.DATE)
	@Element
	public Date progressDate;

	/**
	 * This references a JobStatusCode row. A query loads only its id, so its code and description
	 * are filled in only after a refresh, as findForJob and findForId do, or when the object was
	 * built with them.
	 */
	@DatabaseField(columnName = JOB_STATUS_ID, canBeNull = false, foreign = true)
	@Element
	public JobStatusCode jobStatus;

	@DatabaseField(columnName = START_MILEAGE)
	@Element(required = false)
	public Integer startMileage;

	@DatabaseField(columnName = ETA_DATE, dataType = DataType.DATE)
	@Element(required = false)
	public Date eta;

	@DatabaseField(columnName = ETD_DATE, dataType = DataType.DATE)
	@Element(required = false)
	public Date etd;
	
	@DatabaseField(columnName = USER_DATE, dataType = DataType.DATE)
	@Element(required = false)
	public Date userDate;

	@DatabaseField(columnName = END_MILEAGE)
	@Element(required = false)
	public Integer endMileage;

	@DatabaseField(columnName = PROGRESS_COMMENT)
	@Element(required = false)
	public String progressComment;
	
	
	/**
	 * These fields carry no persistence or XML annotations. populateMessage writes their fixed
	 * values unchanged into every message, between the job number and the status code.
	 */
	private final byte[] IGNORE1 = {1};
	private final int IGNORE2 = 1001;
	
	/**
	 * Produces a twelve-digit stamp running from year down to minute, so several stamps can be
	 * concatenated at a fixed width in the message text. The instance is shared by all entries.
	 */
	private final static SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMddHHmm");


	/**
	 * ORMLite and Simple XML need a no-argument constructor to create instances when they read
	 * rows or XML.
	 */
	public JobStatusProgress()
	{
	}
	

	/**
	 * Returns the JobStatusProgress instance for the status progression entry containing
	 * the last mileage for any job (not restricted to specific)
	 * 
	 * @param helper 
	 * 
	 * @return a JobStatusProgress instance containing the last recorded mileage against any job updates
	 */
	public static JobStatusProgress findLastMileage(DatabaseHelper helper)
	{
		JobStatusProgress progress = null;

		try
		{
			Dao<JobStatusProgress, Integer> dao = helper.getCachedDao(JobStatusProgress.class);
			QueryBuilder<JobStatusProgress, Integer> queryBuilder = dao.queryBuilder();

			// Only rows with an end mileage qualify, across all jobs. With rows id 5 (mileage
			// 100), id 6 (mileage 120) and id 7 (no mileage), the query returns row 6.
			queryBuilder.where().isNotNull(END_MILEAGE);
			queryBuilder.orderBy(ID, false);

			List<JobStatusProgress> progressList = queryBuilder.query();
			// If no row qualifies, or the query fails, the method returns null.
			if (progressList.size() > 0)
				progress = progressList.get(0);
		}
		catch (SQLException exception)
		{
			Log.e(LOG_TAG, exception.getMessage(), exception);
		}

		return progress;
	}
	

	/**
	 * Returns the last off-site instance in time for the given job.
	 * 
	 * @param helper
	 * @param jobDetails
	 * 
	 * @return the last off-site instance for the given job, or null if none
	 */
	public static JobStatusProgress findLastOffsite(DatabaseHelper helper, JobDetails jobDetails)
	{
		JobStatusProgress lastOffsite = null;
		
		try
		{
			// Resolves the status code row for off-site and then delegates to findLast. A failure
			// in either step is logged and yields null.
			JobStatusCode jobStatusCode = JobStatusCode.find(helper, JobStatus.OFF_SITE);
			lastOffsite = findLast(helper, jobDetails, jobStatusCode);
		}
		catch (SQLException exception)
		{
			Log.e(LOG_TAG, exception.getMessage(), exception);
		}

		return lastOffsite;		
	}
	

	/**
	 * Returns the last completion instance in time for the given job.
	 * 
	 * @param helper
	 * @param jobDetails
	 * 
	 * @return the last completion instance for the given job, or null if none
	 */
	public static JobStatusProgress findLastCompletion(DatabaseHelper helper, JobDetails jobDetails)
	{
		JobStatusProgress lastCompletion = null;
		
		try
		{
			// Same as findLastOffsite but for the completed status.
			JobStatusCode jobStatusCode = JobStatusCode.find(helper, JobStatus.COMPLETED);
			lastCompletion = findLast(helper, jobDetails, jobStatusCode);
		}
		catch (SQLException exception)
		{
			Log.e(LOG_TAG, exception.getMessage(), exception);
		}

		return lastCompletion;		
	}
	

	/**
	 * Convenience method for factoring out some functionality in supporting the findLast methods...
	 * 
	 * @param helper
	 * @param jobDetails
	 * @param jobStatusCode
	 * 
	 * @return the most recent job status progress for the given job and status 
	 * 
	 * @throws SQLException
	 */
	private static JobStatusProgress findLast(DatabaseHelper helper, JobDetails jobDetails, JobStatusCode jobStatusCode) throws SQLException
	{
		Dao<JobStatusProgress, Integer> dao = helper.getCachedDao(JobStatusProgress.class);
		QueryBuilder<JobStatusProgress, Integer> queryBuilder = dao.queryBuilder();

		// Dereferences both arguments, so jobDetails and the resolved status code must not be
		// null.
		queryBuilder.where().eq(JOB_DETAILS_ID, jobDetails.id).and().eq(JOB_STATUS_ID, jobStatusCode.id);
		// With the ids in descending order, the first row in the list is the highest id, which is
		// the newest entry for that job and status.
		queryBuilder.orderBy(ID, false);

		List<JobStatusProgress> progressList = queryBuilder.query();
		
		return (progressList.size() > 0) ? progressList.get(0) : null;		
	}

	
	/**
	 * Returns the JobStatusProgress instance for the status progression entry containing
	 * the current status for the given job
	 * 
	 * @param helper 
	 * @param jobDetails 
	 * 
	 * @return a JobStatusProgress instance containing the current status of the job 
	 */
	public static JobStatusProgress findCurrentStatus(DatabaseHelper helper, JobDetails jobDetails)
	{
		JobStatusProgress progress = null;

		try
		{
			Dao<JobStatusProgress, Integer> dao = helper.getCachedDao(JobStatusProgress.class);
			QueryBuilder<JobStatusProgress, Integer> queryBuilder = dao.queryBuilder();

			// Any status counts here, so the newest row for the job is taken as its current
			// status. Its jobStatus is not refreshed and holds only its id.
			queryBuilder.where().eq(JOB_DETAILS_ID, jobDetails.id);
			queryBuilder.orderBy(ID, false);

			List<JobStatusProgress> progressList = queryBuilder.query();
			if (progressList.size() > 0)
				progress = progressList.get(0);
		}
		catch (SQLException exception)
		{
			Log.e(LOG_TAG, exception.getMessage(), exception);
		}

		return progress;
	}


	public static List<JobStatusProgress> findForJob(DatabaseHelper helper, JobDetails jobDetails)
	{
		List<JobStatusProgress> progressList = null;

		try
		{
			Dao<JobStatusProgress, Integer> dao = helper.getCachedDao(JobStatusProgress.class);
			Dao<JobStatusCode, Integer> statusDao = helper.getCachedDao(JobStatusCode.class);

			QueryBuilder<JobStatusProgress, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq(JOB_DETAILS_ID, jobDetails.id);
			// Rows are in ascending id order, oldest first, and each status is refreshed so that
			// callers can read its code and description.
			queryBuilder.orderBy(ID, true);

			progressList = queryBuilder.query();
			for (JobStatusProgress progress : progressList)
				statusDao.refresh(progress.jobStatus);
		}
		catch (SQLException exception)
		{
			Log.e(LOG_TAG, exception.getMessage(), exception);
		}

		// This is null if the query failed.
		return progressList;
	}


	public static JobStatusProgress findForId(DatabaseHelper helper, int progressionId)
	{
		try
		{
			Dao<JobStatusProgress, Integer> dao = helper.getCachedDao(JobStatusProgress.class);
			Dao<JobStatusCode, Integer> statusDao = helper.getCachedDao(JobStatusCode.class);
			Dao<JobDetails, Integer> jobDao = helper.getCachedDao(JobDetails.class);
			
			// queryForId returns null when no row has this id. Otherwise both foreign objects are
			// refreshed so that job and status fields can be read.
			JobStatusProgress progress = dao.queryForId(progressionId);
			if (progress != null)
			{
				jobDao.refresh(progress.jobDetails);
				statusDao.refresh(progress.jobStatus);
			}

			return progress;
		}
		catch (SQLException exception)
		{
			throw new RuntimeException(exception);
		}
	}


	public void create(DatabaseHelper helper) throws SQLException
	{
		Dao<JobStatusProgress, Integer> dao = helper.getCachedDao(JobStatusProgress.class);
		// jobDetails, jobStatus and progressDate must be set because their columns are not
		// nullable. After the insert, ORMLite sets the generated id on this object.
		dao.create(this);
	}


	/**
	 * Writes, in this order: the message type, the literal "2", the company number, the job
	 * number, the two fixed fields, the status code, the current time in milliseconds (the send
	 * time, not progressDate), and then the status-specific text. Changing the order changes the
	 * message layout. jobDetails and jobStatus must already be loaded with their numbers and code.
	 */
	public void populateMessage(Message message) throws MessagingException, IOException
	{
		message.setType("STATUS_PROGRESS");
		message.writeUTF("2");
		message.writeUTF(String.valueOf(jobDetails.companyNo));
		message.writeUTF(jobDetails.jobNo);
		message.writeBytes(IGNORE1);
		message.writeInt(IGNORE2);
		message.writeUTF(jobStatus.code);
		message.writeLong(new Date().getTime());

		// Construct a string buffer and then write the UTF contents.
		StringBuffer buffer = new StringBuffer();
		// Parses the stored code as an integer, so "100" becomes ON_SITE. A non-numeric code
		// throws NumberFormatException, and an unknown number throws IllegalArgumentException.
		JobStatus jobStatus2 = JobStatus.getValue(jobStatus.code);
		switch (jobStatus2)
		{
			case RECEIVED:

				buffer.append(FORMAT.format(progressDate));
				break;
			case ACCEPTED:

				buffer.append(FORMAT.format(progressDate));
				if (userDate != null)
					buffer.append(FORMAT.format(userDate));
				break;
			case TRAVELLING:

				buffer.append(FORMAT.format(progressDate));
				buffer.append(FORMAT.format(eta));
				if (userDate != null)
					buffer.append(FORMAT.format(userDate));
				// The mileage is zero-padded to seven digits, so 4521 is written as "0004521".
				buffer.append(String.format("%07d", endMileage));
				buffer.append(progressComment);
				break;
			// Example layout: a twelve-digit progress stamp, a twelve-digit etd stamp, an optional
			// twelve-digit user stamp, seven mileage digits, and then the comment.
			case ON_SITE:

				buffer.append(FORMAT.format(progressDate));
				buffer.append(FORMAT.format(etd));
				if (userDate != null)
					buffer.append(FORMAT.format(userDate));
				buffer.append(String.format("%07d", endMileage));
				buffer.append(progressComment);
				break;
			// A delay sends only the estimated departure stamp.
			case DELAYED:

				buffer.append(FORMAT.format(etd));
				break;
			case OFF_SITE:

				buffer.append(FORMAT.format(progressDate));
				if (userDate != null)
					buffer.append(FORMAT.format(userDate));
				buffer.append(progressComment);
				break;
			case COMPLETED:

				buffer.append(FORMAT.format(progressDate));
				if (userDate != null)
					buffer.append(FORMAT.format(userDate));
				buffer.append(String.format("%07d", endMileage));
				buffer.append(progressComment);
				break;
			// Both refusal statuses share one layout.
			case REFUSE_BEFORE:
			case REFUSE_AFTER:

				buffer.append(FORMAT.format(progressDate));
				if (userDate != null)
					buffer.append(FORMAT.format(userDate));
				buffer.append(progressComment);
				break;
			// A recall sends four spaces.
			case RECALLED:
			default:

				buffer.append("    ");
		}
		// The whole status-specific text is sent as a single UTF string.
		message.writeUTF(buffer.toString());
	}

	
	// --------------------------------- Interface SummaryData --------------------------------------


	@Override
	public SummaryType getType()
	{
		// This tells summary consumers that the item is a progression entry.
		return SummaryType.PROGRESSION;
	}

	
	/**
	 * Returns the progress date of this entry.
	 * 
	 * @see com.selretro.workforce.entities.job.SummaryData#getDateTime()
	 */
	@Override
	public Date getDateTime()
	{
		return progressDate;
	}

	
	@Override
	public String getNotes()
	{
		if (progressComment == null)
		{
			return "";
		}
		else
		{
			// Pad so the split after the first three characters is always possible.
			String notes = progressComment + "    ";
			// With the padding, "Late" becomes "Lat e    ", and "ab" becomes "ab" followed by five
			// spaces; the trailing spaces are kept.
			return notes.substring(0, 3) + " " + notes.substring(3);
		}
	}

	
	@Override
	public String getDescription()
	{
		// This is null unless jobStatus has been refreshed or was built with its description.
		return jobStatus.description;
	}
	

	@Override
	public Object getData()
	{
		// Summary consumers get this progress entry itself.
		return this;
	}

}
