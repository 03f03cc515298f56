/*
 * Stores one job as a row of the job_details table through ORMLite, and the same fields double as
 * Simple XML elements. Static finders query by stage, id or company and job number. Foreign fields
 * load with only their id, so the finders and refresh() fill in the status, stage, site and NDR
 * rows that display code needs. Instance methods upsert by the company and job number key, sort
 * the job into a type by the last character of its number, build address and text strings, and
 * write outgoing Message payloads. Null foreign collections are replaced by empty lists.
 */
package com.selretro.workforce.entities.job;

import android.util.Log;

import com.selretro.workforce.App;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.WorkforceDataType;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.entities.job.staticcodes.JobStageCode;
import com.selretro.workforce.entities.job.staticcodes.JobStatusCode;
import com.selretro.workforce.entities.job.staticcodes.ShortCode;
import com.selretro.workforce.entities.plant.WorkItem;
import com.selretro.workforce.entities.plant.WorkItemUpdateList;
import com.selretro.workforce.entities.xml.BtyeArrayAdapter;
import com.selretro.workforce.entities.xml.JIBXDateAdapter;
import com.selretro.workforce.entities.xml.JobSchedOfRateCompat;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.job.progress.ProgressCheck;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.timesheet.Job;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.transform.RegistryMatcher;

@DatabaseTable(tableName = "job_details")
@Root
public class JobDetails implements Job, Serializable {
	private static final String POSTCODE = "postcode";
	private static final String ADDRESS4 = "address4";
	private static final String ADDRESS3 = "address3";
	private static final String ADDRESS2 = "address2";
	private static final String ADDRESS1 = "address1";
	private static final String LOCATION = "location";
	private static final String CONTACT = "contact";
	private static final String PHONE = "phone";
	private static final String ENG_CODE = "eng_code";
	private static final String COSTING_REF = "costing_ref";
	private static final String COMPANY_NO = "company_no";
	private static final String JOB_DATE = "job_date";
	private static final String PRIORITY = "priority";
	private static final String LATEST_VISIT_DATE = "latest_date";
	private static final String EARLIEST_VISIT_DATE = "earliest_date";
	private static final String JOB_FOR_REQ = "job_for_req";
	private static final String JOB_NO = "job_no";
	private static final String DESCRIPTION = "description";
	private static final String ORDER_NO = "order_no";
	private static final String JOB_TEXT8 = "job_text8";
	private static final String JOB_TEXT7 = "job_text7";
	private static final String JOB_TEXT6 = "job_text6";
	private static final String JOB_TEXT5 = "job_text5";
	private static final String JOB_TEXT4 = "job_text4";
	private static final String JOB_TEXT3 = "job_text3";
	private static final String JOB_TEXT2 = "job_text2";
	private static final String JOB_TEXT1 = "job_text1";
	private static final String WORK_SCHEDULE4 = "work_schedule4";
	private static final String WORK_SCHEDULE3 = "work_schedule3";
	private static final String WORK_SCHEDULE2 = "work_schedule2";
	private static final String WORK_SCHEDULE1 = "work_schedule1";		
	private static final String CUSTOM_FIELD1 = "custom_field1";
	private static final String CUSTOM_FIELD2 = "custom_field2";
	private static final String CUSTOM_FIELD3 = "custom_field3";
	private static final String CUSTOM_FIELD4 = "custom_field4";
	private static final String CUSTOM_FIELD5 = "custom_field5";
	private static final String CUSTOM_FIELD6 = "custom_field6";
	private static final String CUSTOM_FIELD7 = "custom_field7";
	private static final String CUSTOM_FIELD8 = "custom_field8";
	private static final String CUSTOM_FIELD9 = "custom_field9";
	private static final String CUSTOM_FIELD10 = "custom_field10";
	private static final String RESEND_REASON = "resend_reason";
	private static final String ENG_JOB_NOTES = "eng_job_notes";
	private static final String PLANT_REQ_STATE = "plant_req_state";
	private static final String PLANT_REQ_DATE = "plant_req_date";	
	public static final String ID = "_id";	
	private static final String JOB_STATUS_ID = "job_status_id";
	public static final String JOB_STAGE_ID = "job_stage_id";
	private static final String SHORT_CODE_ID = "short_code_id";
	public static final String COMPLETED_DATE = "completed_date";
	private static final String DATA_TYPE = "data_type";	
	private static final String LOGGED_DATE = "logged_date";	
	private static final String NDR_DETAILS_ID = "ndr_details_id";	
	private static final long serialVersionUID = 1L;
	/**
	 * Tag for the debug line written per deleted job in deleteCompletedJobs.
	 */
	private static final String LOG_TAG;
	static {
		LOG_TAG = JobDetails.class.getSimpleName();
	}

	/**
	 * Defaults to the JOB data type. The limit argument is passed through unchanged; the callee
	 * uses it only to pick the sort column and never caps the number of rows.
	 */
	public static List<JobDetails> findForStage(DatabaseHelper helper, JobStageCode stage, int limit) {
	    return findForStage( helper, stage, limit, WorkforceDataType.JOB);
	}

	/**
	 * With a null stage every stage of the given data type is returned, and jobForReq is not
	 * filtered here, unlike findAll and countAtStage. Sort is ascending: limit 2 orders by job_no,
	 * 3 by location, and any other value, such as 0 or 5, by job_date.
	 */
	public static List<JobDetails> findForStage(DatabaseHelper helper, JobStageCode stage, int limit, WorkforceDataType dataType) {
		try {
			Dao<JobDetails, Integer> jobDao = helper.getCachedDao(JobDetails.class);
			Dao<SiteDetails, Integer> siteDao = helper.getCachedDao(SiteDetails.class);
			Dao<JobStatusCode, Integer> statusDao = helper.getCachedDao(JobStatusCode.class);
			Dao<JobStageCode, Integer> stageDao = helper.getCachedDao(JobStageCode.class);
			QueryBuilder<JobDetails, Integer> queryBuilder = jobDao.queryBuilder();
			if (stage !=null) {
				queryBuilder.where().eq(JOB_STAGE_ID, stage.id).and().eq(DATA_TYPE, WorkforceDataType.getValue(dataType));
			} else {
				queryBuilder.where().eq(DATA_TYPE, WorkforceDataType.getValue(dataType));
			}
			// The job list passes its sort order here: 2 job number, 3 location, else job date.
			queryBuilder.orderBy(limit == 2 ? JOB_NO : limit == 3 ? LOCATION : "job_date", true);
			List<JobDetails> results = queryBuilder.query();
			List<JobDetails> filtered = new ArrayList<JobDetails>();
			for (JobDetails job: results) {
				// Each refresh is a separate query, so n jobs cost 3n extra lookups; without them
				// the site, status and stage objects hold only their ids.
				siteDao.refresh(job.siteDetails);				
				statusDao.refresh(job.jobStatus);
				stageDao.refresh(job.jobStage);
				filtered.add(job);
			}			
			return filtered;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the first match or null when none exists; the unique index on company and job number
	 * allows at most one row.
	 */
	public static JobDetails findForCompanyAndJob(DatabaseHelper helper, Integer companyNo, String jobNo) {
		try {
			Dao<JobDetails, Integer> jobDao = helper.getCachedDao(JobDetails.class);
			QueryBuilder<JobDetails, Integer> queryBuilder = jobDao.queryBuilder();	
			Where<JobDetails, Integer> where = queryBuilder.where();
			where.eq(COMPANY_NO, companyNo);
			where.and();
			where.eq(JOB_NO, jobNo);
			List<JobDetails> results = where.query();
			if (results.size()==0) return null;
			return results.get(0);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}	

	/**
	 * Returns null when no row has this id. Otherwise it fills the site and then the site's
	 * client; the client step needs the site loaded first, and siteDetails is declared non-null.
	 * The NDR row is refreshed only when the job links to one.
	 */
	public static JobDetails findForId(DatabaseHelper helper, int jobId) {
		try {
			Dao<JobDetails, Integer> jobDao = helper.getCachedDao(JobDetails.class);
			Dao<SiteDetails, Integer> siteDao = helper.getCachedDao(SiteDetails.class);
			Dao<ClientDetails, Integer> clientDao = helper.getCachedDao(ClientDetails.class);
			Dao<JobStatusCode, Integer> statusDao = helper.getCachedDao(JobStatusCode.class);
			Dao<JobStageCode, Integer> stageDao = helper.getCachedDao(JobStageCode.class);
			Dao<NDRDetails, Integer> ndrDao = helper.getCachedDao(NDRDetails.class);
			JobDetails job = jobDao.queryForId(jobId);
			if (job!=null) {
				siteDao.refresh(job.siteDetails);
				clientDao.refresh(job.siteDetails.clientDetails);
				statusDao.refresh(job.jobStatus);
				stageDao.refresh(job.jobStage);
				if (job.ndrDetails!=null) {
					ndrDao.refresh(job.ndrDetails);					
				}
			}
			return job;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}	

	
	/**
	 * Returns every job whose jobForReq flag is false, across all stages and data types, with
	 * foreign fields left as id-only objects.
	 */
	public static List<JobDetails> findAll(DatabaseHelper helper) {
		try {
			Dao<JobDetails, Integer> jobDao = helper.getCachedDao(JobDetails.class);
			QueryBuilder<JobDetails, Integer> queryBuilder = jobDao.queryBuilder();	
			Where<JobDetails, Integer> where = queryBuilder.where();
			where.eq(JOB_FOR_REQ, false);
			return where.query();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Updates columns in place without loading the job: it sets the state and stamps the plant
	 * request date with the current time. The where clause is built on a query builder and handed
	 * to the update builder. The result is true only when exactly one row changed, and false when
	 * no job matches.
	 */
	public static boolean updateJobPlantRequest(DatabaseHelper helper, int companyNo, String jobNo, String plantState) {
		try {
			Dao<JobDetails, Integer> jobDao = helper.getCachedDao(JobDetails.class);
			UpdateBuilder<JobDetails, Integer> updateBuilder = jobDao.updateBuilder();
			updateBuilder.updateColumnValue(PLANT_REQ_STATE, plantState);
			updateBuilder.updateColumnValue(PLANT_REQ_DATE, new Date());
			Where<JobDetails, Integer> where = jobDao.queryBuilder().where();
			where.eq(COMPANY_NO, companyNo);
			where.and();
			where.eq(JOB_NO, jobNo);
			updateBuilder.setWhere(where);
			return jobDao.update(updateBuilder.prepare()) == 1;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}				
	}

	/**
	 * The retention period in days comes from a job property; zero or a negative value turns
	 * deletion off and returns 0, while for example 14 deletes completed jobs older than about two
	 * weeks.
	 */
	public static Integer deleteCompletedJobs(DatabaseHelper helper) {
		Integer numDays = JobPropertyCode.deleteCompletedAfter(helper);
		if (numDays>0) {
			return deleteCompletedJobs(helper, numDays);
		}
		return 0;
	}	

	/**
	 * Runs inside one transaction, so the job deletes and the site cleanup commit together; an
	 * exception in call() rolls back all of them.
	 */
	public static Integer deleteCompletedJobs(final DatabaseHelper helper, final Integer days)  {
		Integer result = 0;
		try {
			result = TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
				@Override
				public Integer call() throws Exception {
					// The cutoff is the current time moved back by days; with days = 30 it falls
					// about a month ago.
					Calendar date = Calendar.getInstance();
					date.add(Calendar.DAY_OF_YEAR, days * -1 );	
					date.clear(Calendar.HOUR);
					date.clear(Calendar.MINUTE);
					date.clear(Calendar.MILLISECOND);
					Dao<JobDetails, Integer> jobDao = helper.getCachedDao(JobDetails.class);
					JobStageCode completed = JobStageCode.find(helper, JobStage.COMPLETED);
					QueryBuilder<JobDetails, Integer> queryBuilder = jobDao.queryBuilder();	
					Where<JobDetails, Integer> where = queryBuilder.where();
					where.eq(JOB_STAGE_ID, completed.id);
					where.and();
					where.lt(COMPLETED_DATE, date.getTime());
					List<JobDetails> results = where.query();
					int nrec = results.size();
					for (JobDetails job: results) {
						Log.d(LOG_TAG, job.completedDate.toString());
						jobDao.delete(job);						
					}
					// Runs after the job deletes so that sites left without jobs can be removed in
					// the same transaction.
					SiteDetails.deleteIfNoJobs(helper);
					// The count is taken from the query list, so it reports how many completed
					// jobs were selected for deletion.
					return nrec;
				}
	    	});
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	/**
	 * queryRaw returns every column as a string, so the single count cell of the single row is
	 * parsed. It counts all rows whatever their stage, data type or jobForReq flag. The results
	 * are closed after reading.
	 */
	public static Integer countJobs(DatabaseHelper helper) {
		int nrec = 0;
		try {
			Dao<JobDetails, Integer> jobDao = helper.getCachedDao(JobDetails.class);
			String query = "select count(_id) from job_details";
			GenericRawResults<String[]> results =  jobDao.queryRaw(query);
			nrec = Integer.parseInt(results.getResults().get(0)[0]);
			results.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}		
		return nrec;
	}

	/**
	 * Loads every matching row and uses the list size. Only JOB data type rows with jobForReq
	 * false count.
	 */
	public static int countAtStage(DatabaseHelper helper, JobStage stage) {
		try {
			Dao<JobDetails, Integer> jobDao = helper.getCachedDao(JobDetails.class);
			JobStageCode stageCode = JobStageCode.find(helper, stage);
			QueryBuilder<JobDetails, Integer> queryBuilder = jobDao.queryBuilder();
			queryBuilder.where().eq(JOB_STAGE_ID, stageCode.id).and().eq(JOB_FOR_REQ, false).and()
					.eq(DATA_TYPE, WorkforceDataType.getValue(WorkforceDataType.JOB));
			return queryBuilder.query().size();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * companyNo and jobNo share one unique index name, which makes the pair a composite unique
	 * key; createOrUpdate, findForCompanyAndJob and updateJobPlantRequest all match on it.
	 */
	@DatabaseField(canBeNull = false, columnName = COMPANY_NO, uniqueIndexName="idx_job_details_1")
	@Element
	public int companyNo;
	@DatabaseField(canBeNull = false, columnName = JOB_NO, uniqueIndexName="idx_job_details_1")
	@Element
	public String jobNo;
	@DatabaseField(canBeNull = false, columnName = DESCRIPTION)
    @Element
	public String description;
	@DatabaseField(canBeNull = false, columnName = ORDER_NO)
    @Element
	public String orderNo;
	@DatabaseField(canBeNull = false, columnName = JOB_DATE, dataType=DataType.DATE)
    @Element
	public Date jobDate;
	@DatabaseField(columnName = "costing_ref")
    @Element
	public String costingRef;
	@DatabaseField(columnName = EARLIEST_VISIT_DATE, dataType = DataType.DATE)
    @Element
	public Date earliestVisit = null;	
	@DatabaseField(columnName = LATEST_VISIT_DATE, dataType = DataType.DATE)
    @Element
	public Date latesetVisit = null;	
	@DatabaseField(columnName = "resend_reason")
    @Element
	public String resendReason = "";
	/**
	 * Nullable; createOrUpdate clears it whenever an existing job is received again, and
	 * deleteCompletedJobs compares against it.
	 */
	@DatabaseField(columnName = COMPLETED_DATE, dataType = DataType.DATE) 
	@Element(required=false)
	public Date completedDate = null;
	@DatabaseField(canBeNull = false, columnName = LOGGED_DATE, dataType = DataType.DATE) 
    @Element
	public Date loggedDate;	
	@DatabaseField(canBeNull = false, columnName = PRIORITY)
    @Element
	public String priority;
	@DatabaseField(canBeNull = false, columnName = ENG_CODE)
    @Element
	public String engCode;
	@DatabaseField(canBeNull = false, columnName = PHONE)
    @Element
	public String phone;
	@DatabaseField(canBeNull = false, columnName = CONTACT)
    @Element
	public String contact;
	@DatabaseField(canBeNull = false, columnName = LOCATION)
    @Element
	public String location;
	@DatabaseField(canBeNull = false, columnName = ADDRESS1)
    @Element		
	public String address1;
	@DatabaseField(canBeNull = false, columnName = ADDRESS2)
    @Element	
	public String address2;		
	@DatabaseField(canBeNull = false, columnName = ADDRESS3)
    @Element
	public String address3;
	@DatabaseField(canBeNull = false, columnName = ADDRESS4)
    @Element
	public String address4;
	@DatabaseField(canBeNull = false, columnName = POSTCODE)
    @Element
	public String postcode;
	/**
	 * Rows with this flag set are excluded by findAll and countAtStage.
	 */
	@DatabaseField(canBeNull = false, columnName = JOB_FOR_REQ, dataType = DataType.BOOLEAN, defaultValue = "false")
    @Element
	public boolean jobForReq = false;
	/**
	 * These four legacy schedule codes become WorkSchedule entries through setOldWorkSchedule when
	 * the workScheduleList collection is empty; blank codes are skipped.
	 */
	@DatabaseField(canBeNull = false, columnName = WORK_SCHEDULE1)
    @Element
	public String workSchedule1;
	@DatabaseField(canBeNull = false, columnName = WORK_SCHEDULE2)
    @Element
	public String workSchedule2;
	@DatabaseField(canBeNull = false, columnName = WORK_SCHEDULE3)
    @Element
	public String workSchedule3;
	@DatabaseField(canBeNull = false, columnName = WORK_SCHEDULE4)
    @Element
	public String workSchedule4;
	/**
	 * jobText1 to jobText8 must not be null in memory, because addText calls isEmpty on each one.
	 */
	@DatabaseField(canBeNull = false, columnName = JOB_TEXT1)
    @Element
	public String jobText1;
	@DatabaseField(canBeNull = false, columnName = JOB_TEXT2)
    @Element
	public String jobText2;	
	@DatabaseField(canBeNull = false, columnName = JOB_TEXT3)
    @Element
	public String jobText3;
	@DatabaseField(canBeNull = false, columnName = JOB_TEXT4)
    @Element
	public String jobText4;
	@DatabaseField(canBeNull = false, columnName = JOB_TEXT5)
    @Element
	public String jobText5;
	@DatabaseField(canBeNull = false, columnName = JOB_TEXT6)
    @Element
	public String jobText6;
	@DatabaseField(canBeNull = false, columnName = JOB_TEXT7)
    @Element
	public String jobText7;
	@DatabaseField(canBeNull = false, columnName = JOB_TEXT8)
    @Element
	public String jobText8;
	/**
	 * The ten custom fields are optional both in the table and in the XML.
	 */
	@DatabaseField(canBeNull = true, columnName = CUSTOM_FIELD1)
	@Element(required=false)
	public String customField1;
	@DatabaseField(canBeNull = true, columnName = CUSTOM_FIELD2)
	@Element(required=false)
	public String customField2;
	@DatabaseField(canBeNull = true, columnName = CUSTOM_FIELD3)
	@Element(required=false)
	public String customField3;
	@DatabaseField(canBeNull = true, columnName = CUSTOM_FIELD4)
	@Element(required=false)
	public String customField4;
	@DatabaseField(canBeNull = true, columnName = CUSTOM_FIELD5)
	@Element(required=false)
	public String customField5;
	@DatabaseField(canBeNull = true, columnName = CUSTOM_FIELD6)
	@Element(required=false)
	public String customField6;
	@DatabaseField(canBeNull = true, columnName = CUSTOM_FIELD7)
	@Element(required=false)
	public String customField7;
	@DatabaseField(canBeNull = true, columnName = CUSTOM_FIELD8)
	@Element(required=false)
	public String customField8;
	@DatabaseField(canBeNull = true, columnName = CUSTOM_FIELD9)
	@Element(required=false)
	public String customField9;
	@DatabaseField(canBeNull = true, columnName = CUSTOM_FIELD10)
	@Element(required=false)
	public String customField10;
	@DatabaseField(columnName = ENG_JOB_NOTES)
	@Element(required=false)
	public String engJobNotes;
	/**
	 * Written in bulk by updateJobPlantRequest and tested by plantRequestActive.
	 */
	@DatabaseField(columnName = PLANT_REQ_STATE)
	@Element(required=false)
	public String plantReqState;
	@DatabaseField(columnName = PLANT_REQ_DATE, dataType = DataType.DATE)
	@Element(required=false)
	public Date plantReqDate;

	
	/**
	 * Generated by the database and carried by no XML element; createOrUpdate and findForJobNo
	 * copy it from the stored row so updates hit that row.
	 */
	@DatabaseField(columnName = ID, generatedId = true)
	public Integer id;
	/**
	 * ORMLite loads only the id of each foreign object; the status predicates below read its code,
	 * so it must be refreshed first.
	 */
	@DatabaseField(canBeNull=false, columnName = JOB_STATUS_ID, foreign=true) 
    @Element
	public JobStatusCode jobStatus;
	@DatabaseField(canBeNull = false, columnName = JOB_STAGE_ID, foreign=true) 
    @Element
	public JobStageCode jobStage;
	@DatabaseField(columnName = SHORT_CODE_ID, foreign=true) 
	@Element(required=false)
	public ShortCode shortCode;
	/**
	 * Stored as the integer form of WorkforceDataType and not sent in XML, so a newly built object
	 * starts as JOB until setDataType changes it.
	 */
	@DatabaseField(canBeNull = false, columnName = DATA_TYPE, dataType=DataType.INTEGER, defaultValue = "1") 
	private int dataType = WorkforceDataType.getValue(WorkforceDataType.JOB);
	@DatabaseField(canBeNull=false, foreign=true)                                                     
    public SiteDetails siteDetails;
	/**
	 * Private and reached through getNDRDetails, which creates an instance when it is null; after
	 * that call createOrUpdate will persist an NDR row for this job.
	 */
	@DatabaseField(canBeNull=true, columnName = NDR_DETAILS_ID, foreign=true)                                                     
    private NDRDetails ndrDetails;
    
    /**
     * These lazy collections run a query whenever they are iterated, and they are null on objects
     * not loaded by ORMLite, which is why each one has a getter that supplies an empty list.
     */
    @ForeignCollectionField(eager=false)                                                              
    public Collection<WorkSchedule> workScheduleList;
    @ForeignCollectionField(eager=false)                                                              
    public Collection<JobSchedOfRate> jobSorList;    
    @ForeignCollectionField(eager=false)                                                              
    public Collection<JobStatusProgress> progressList;
    @ForeignCollectionField(eager=false)                                                              
    public Collection<SentForm> sentFormList;
    @ForeignCollectionField(eager=false)                                                              
    public Collection<JobPhoto> jobPhotoList;
    

	@Override
	public Integer getCompanyNo() {
		return companyNo;
	}

	@Override
	public String getJobNo() {
		return jobNo;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getAddress1() {
		return address1;
	}

	/**
	 * Chosen by the last character of jobNo: "123456001S" gives PPM, "…J" DAYWORKS, "…R"
	 * UPLOADED_JOB, and any other ending CALLOUT. A null jobNo throws.
	 */
	@Override
	public String getJobType() {
		if (jobNo.endsWith("S"))
			return "PPM";
		if (jobNo.endsWith("J"))
			return "DAYWORKS";
		if (jobNo.endsWith("R"))
			return "UPLOADED_JOB";
		return "CALLOUT";
	}
	
	/**
	 * Lets incoming data replace the stage of a job at WIP; see the overload.
	 */
	public JobDetails createOrUpdate(DatabaseHelper helper) throws SQLException {
		return createOrUpdate(helper, false);
	}
	
	/**
	 * Upserts on the company and job number key. The new-job branch inserts this object and, when
	 * NDR data is present, links and saves the NDR first. The job row is then written again so its
	 * ndr_details_id carries the id the NDR now holds.
	 */
	public JobDetails createOrUpdate(DatabaseHelper helper, boolean keepStage) throws SQLException {
		Dao<JobDetails, Integer> jobDao = helper.getCachedDao(JobDetails.class);
		Dao<JobStatusCode, Integer> statusDao = helper.getCachedDao(JobStatusCode.class);
		Dao<JobStageCode, Integer> stageDao = helper.getCachedDao(JobStageCode.class);
		QueryBuilder<JobDetails, Integer> queryBuilder = jobDao.queryBuilder();
		Where<JobDetails, Integer> where = queryBuilder.where();
		where.eq(COMPANY_NO, companyNo);
		where.and();
		where.eq(JOB_NO, jobNo);
		List<JobDetails> results = where.query();
		//job doesn't exist
		if (results.size() == 0) {
			JobDetails created = jobDao.createIfNotExists(this);
			if (ndrDetails!=null) {
				ndrDetails.jobDetailId = created.id;
				ndrDetails.createOrUpdate(helper, created);
				jobDao.update(this);
			}			
			return created;
		} else {
			// This object takes the stored id so the later update overwrites that row instead of
			// inserting a duplicate.
			JobDetails job = results.get(0);
			this.id = job.id;
			statusDao.refresh(job.jobStatus);
			stageDao.refresh(job.jobStage);
            // When the stored job is at WIP, its status is kept, and its stage too unless
            // keepStage is true. So with keepStage false a WIP job keeps both, and with keepStage
            // true the incoming stage is written. A job at any other stage takes the incoming
            // status and stage.
            boolean wip = job.isWIP();
            if (wip) {
                this.jobStatus = job.jobStatus;
                if (!keepStage) {
                	this.jobStage = job.jobStage;
                }
            }
			// Re-receiving a job always clears its completion date, which keeps it out of
			// deleteCompletedJobs.
			this.completedDate = null;
			if (ndrDetails!=null) {
				ndrDetails.createOrUpdate(helper, this);				
			}
			jobDao.update(this);
			// Returns this instance, now carrying the stored id, not the row that was loaded.
			return this;
		}
	}

	/**
	 * Joins the description and the eight text fields, each non-empty one followed by a newline:
	 * "Leak", "", "Roof" gives "Leak\nRoof\n".
	 */
	public String getAllJobText() {
		StringBuilder buff = new StringBuilder();
		addText(buff, description);
		addText(buff, jobText1);
		addText(buff, jobText2);
		addText(buff, jobText3);
		addText(buff, jobText4);
		addText(buff, jobText5);
		addText(buff, jobText6);
		addText(buff, jobText7);
		addText(buff, jobText8);
		return buff.toString();
	}

	private void addText(StringBuilder buff, String tmp) {
		if (!tmp.isEmpty()) {
			buff.append(tmp);
			buff.append("\n");
		}
	}

	/**
	 * Writes every mapped column by id, so id must already be set, for example by createOrUpdate
	 * or a finder.
	 */
	public void update(DatabaseHelper helper) {
		try {
			Dao<JobDetails, Integer> jobDao = helper.getCachedDao(JobDetails.class);
			jobDao.update(this);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}		
	}

	/**
	 * These predicates read jobStatus.code or jobStage.code, so the foreign object must have been
	 * refreshed; an id-only object has no code.
	 */
	public boolean isRejected() {
		return JobStatus.getValue(jobStatus.code).equals(JobStatus.REFUSE_BEFORE) || 
			   JobStatus.getValue(jobStatus.code).equals(JobStatus.REFUSE_AFTER);		
	}

	public boolean isRecalled() {
		return JobStage.getValue(jobStage.code).equals(JobStage.RECALLED);
	}

	public boolean isComplete() {
		return JobStage.getValue(jobStage.code).equals(JobStage.COMPLETED);
	}
	
	public boolean isWIP() {
		return JobStage.getValue(jobStage.code).equals(JobStage.WIP);
	}
	
	public boolean isReceived() {
		return JobStatus.getValue(jobStatus.code).equals(JobStatus.RECEIVED);
	}
	
	public boolean isOnSite() {
		return JobStatus.getValue(jobStatus.code).equals(JobStatus.ON_SITE);
	}
	
	public boolean isOffSite() {
		return JobStatus.getValue(jobStatus.code).equals(JobStatus.OFF_SITE);
	}


	/**
	 * jobDao.refresh reloads this row and leaves the foreign fields as id-only objects, which is
	 * why the NDR, status and stage refreshes must come after it.
	 */
	public void refresh(DatabaseHelper helper) {
		try {		
			Dao<JobDetails, Integer> jobDao = helper.getCachedDao(JobDetails.class);
			Dao<JobStatusCode, Integer> statusDao = helper.getCachedDao(JobStatusCode.class);
			Dao<JobStageCode, Integer> stageDao = helper.getCachedDao(JobStageCode.class);
			jobDao.refresh(this);
			if (ndrDetails!=null) {
				Dao<NDRDetails, Integer> ndrDao = helper.getCachedDao(NDRDetails.class);
				ndrDao.refresh(ndrDetails);
			}
			statusDao.refresh(jobStatus);
			stageDao.refresh(jobStage);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Fills this object from the stored row with the same company and job number and does nothing
	 * when none exists. Foreign fields are not refreshed.
	 */
	public void findForJobNo(DatabaseHelper helper)  {
		try {
			Dao<JobDetails, Integer> jobDao = helper.getCachedDao(JobDetails.class);
			QueryBuilder<JobDetails, Integer> queryBuilder = jobDao.queryBuilder();
			Where<JobDetails, Integer> where = queryBuilder.where();
			where.eq(COMPANY_NO, companyNo).and().eq(JOB_NO, jobNo);
			List<JobDetails> results = where.query();
			if (results.size()!=0) {
				JobDetails job = results.get(0);
				this.id = job.id;
				jobDao.refresh(this);
			}			
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		
	}

	/**
	 * Each of these type checks compares against the string from getJobType.
	 */
	public boolean isCallout() {
		return this.getJobType().equals("CALLOUT");
	}

	public boolean isPPM() {
		return this.getJobType().equals("PPM");
	}
	public boolean isCostingJob() {
		return this.getJobType().equals("DAYWORKS");
	}
	
	public boolean isUploadedJob() {
		return this.getJobType().equals("UPLOADED_JOB");
	}	

	public String getAddress() {
		return getAddress("\n");
	}
	
	/**
	 * Appends the trimmed line and the separator unless the line already contains the postcode, so
	 * with postcode "AB1 2CD" a line "Town AB1 2CD" is dropped. A blank line is still appended
	 * when the postcode is non-blank, because an empty string does not contain it. With a blank
	 * postcode every line is kept.
	 */
	private void checkPostcode(StringBuilder builder, String addr, String newline) {
		if (!postcode.trim().equals("")) {
			if (!addr.trim().contains(postcode.trim())) {
				builder.append(addr.trim());
				builder.append(newline);
			}
		} else {
			builder.append(addr.trim());
			builder.append(newline);		
		}		
	}
	
	/**
	 * Four lines, each filtered through checkPostcode, then the postcode once with no trailing
	 * separator: "1 High St\nTown\n\n\nAB1 2CD" when lines three and four are blank.
	 */
	public String getAddress(String newline) {
		StringBuilder builder = new StringBuilder();
		checkPostcode(builder, address1, newline);
		checkPostcode(builder, address2, newline);
		checkPostcode(builder, address3, newline);
		checkPostcode(builder, address4, newline);
		builder.append(postcode.trim());
		return builder.toString();
	}
	
	/**
	 * Gives a single-line string of address1, a space and the postcode, or just the postcode when
	 * address1 contains it.
	 */
	public String locationLookup() {
		StringBuilder builder = new StringBuilder();
		checkPostcode(builder, address1, " ");
		builder.append(postcode.trim());
		return builder.toString();		
	}
	
	/**
	 * Normalises a null state to "" on the field itself; only the exact text "Requested/Waiting"
	 * counts as active.
	 */
	public boolean plantRequestActive() {
		if (plantReqState==null) {
			plantReqState = "";
		}
		return plantReqState.equals("Requested/Waiting") ? true : false;
	}

	/**
	 * When the collection was not loaded by ORMLite, the getter stores and returns a plain
	 * ArrayList, and adding to that list writes nothing to the database.
	 */
	public Collection<JobSchedOfRate> getJobSorList() {
		if (jobSorList==null) {
			jobSorList = new ArrayList<JobSchedOfRate>();
		}
		return jobSorList;
	}

	public Collection<WorkSchedule> getWorkScheduleList() {
		if (workScheduleList==null) {
			workScheduleList = new ArrayList<WorkSchedule>();
		}
		return workScheduleList;
	}
	
	public Collection<JobStatusProgress> getProgressList() {
		if (progressList==null) {
			progressList = new ArrayList<JobStatusProgress>();
		}
		return progressList;		
	}

	public Collection<SentForm> getSentFormList() {
		if (sentFormList==null) {
			sentFormList = new ArrayList<SentForm>();
		}
		return sentFormList;
	}
	
	
	public Collection<JobPhoto> getJobPhotoList() {
		if (jobPhotoList==null) {
			jobPhotoList = new ArrayList<JobPhoto>();
		}
		return jobPhotoList;
	}
	
	

	public boolean hasSORs() {
		return getJobSorList().size() > 0;
	}

	

	/**
	 * Only PPM jobs can have schedules. With an empty collection the legacy fields decide:
	 * workSchedule1 "A1" and the other three blank give true here and 1 from countWorkSchedules.
	 */
	public boolean hasWorkSchedules() {
		if (!isPPM()) return false;
		if (getWorkScheduleList().size() == 0) { 
			List<WorkSchedule> results = new ArrayList<WorkSchedule>();
			setOldWorkSchedule(results);
			return results.size() > 0 ? true : false;
		} else {
			return true;
		}
	}
	
	public int countWorkSchedules() {
		if (!isPPM()) return 0;		
		if (getWorkScheduleList().size() == 0) { 
			List<WorkSchedule> results = new ArrayList<WorkSchedule>();
			setOldWorkSchedule(results);
			return results.size();
		} else {
			return getWorkScheduleList().size();
		}	
	}	

	/**
	 * jobId takes the first six characters, a slash and the next three, so "123456789" becomes
	 * "123456/789"; a jobNo shorter than nine characters throws, unlike getFormattedJob, which
	 * pads. shortCode must be set. The loop reads jobSorList directly, so that collection must
	 * have been loaded by ORMLite. Each SOR is refreshed and wrapped for XML.
	 */
	public void populateSORMessage(Message message, DatabaseHelper helper) throws Exception {
		message.setType("JOBSOR_UPDATE");
		JobSorTransport transport = new JobSorTransport();
		transport.companyId = companyNo;
		transport.jobId = jobNo.substring(0, 6) + "/" + jobNo.substring(6, 9);
		transport.shortCode = shortCode;
		transport.shortCode.refresh(helper);
		transport.jobSorList = new ArrayList<JobSchedOfRateCompat>();
		for (JobSchedOfRate sor: jobSorList) {
			sor.refresh(helper);
			JobSchedOfRateCompat compat = new JobSchedOfRateCompat(sor);
			transport.jobSorList.add(compat);
		}
		byte[] xml = XMLMarshaller.toXML(transport);		
		// The XML bytes become a String in the platform default charset and go into the message as
		// one UTF field.
		message.writeUTF(new String(xml));
	}			


	/**
	 * True only when the notes exist and hold more than whitespace.
	 */
	public boolean hasJobNotes() {
		return engJobNotes==null || engJobNotes.trim().equals("") ? false : true;
	}

	/**
	 * Writes a version, the job number, the company number and the notes in that order, and a
	 * reader has to consume them in the same order.
	 */
	public void populateNotesMessage(Message message) throws Exception {
		message.setType("ENG_NOTES");
		message.writeUTF("1"); // version
		message.writeUTF(jobNo);
		message.writeInt(companyNo);
		message.writeUTF(engJobNotes);
	}

	/**
	 * Counts by the database id, so the job must already be stored.
	 */
	public boolean hasWorkItems(DatabaseHelper helper) throws Exception {
		return WorkItem.countWorkItems(helper, id) > 0;
	}
	
	/**
	 * Each work item's taskRef is set to the job number and its lineDetail cleared before
	 * marshalling; the registry supplies converters for byte arrays and dates. siteDetails must be
	 * refreshed so its account number is present. The payload is the byte length followed by the
	 * raw XML.
	 */
	public void populateWorkItemMessage(Message message, DatabaseHelper helper) throws Exception {
		WorkItemUpdateList dto = new WorkItemUpdateList();
		dto.company = companyNo;
		dto.taskRef = jobNo;
		dto.siteRef = siteDetails.accountNo;		
		dto.workItemList = WorkItem.findForJob(helper, this);		
		for (WorkItem workItem: dto.workItemList) {
			workItem.taskRef = jobNo;
			workItem.lineDetail = null;
		}
		RegistryMatcher registry = new RegistryMatcher();
		registry.bind(byte[].class, BtyeArrayAdapter.class);		
		registry.bind(Date.class, JIBXDateAdapter.class);
		byte[] xml = XMLMarshaller.toXML(dto, registry);
		message.setType("WORK_ITEM_UPDATE");
		message.writeInt(xml.length);
		message.writeBytes(xml);
	}	
	
	/**
	 * SORs are checked first and the loop stops at the first outstanding one; work items are
	 * checked only when every SOR passes. So at most one flag is set, and ok stays true only when
	 * both checks pass.
	 */
	public ProgressCheck okToComplete(DatabaseHelper helper) {
		ProgressCheck progressCheck = new ProgressCheck();
		progressCheck.ok = true;		
		Collection<JobSchedOfRate> sorList = getJobSorList();
		for (JobSchedOfRate sor: sorList) {
			if (sor.isOutstanding()) {
				progressCheck.sors = true;
				progressCheck.ok = false;
				progressCheck.message = "There are incomplete SOR's on this task.\nPlease complete outstanding SOR's before completing the task.";
				break;
			}		
		}
		
		if (progressCheck.ok) {
			if (!WorkItem.allComplete(helper, this)) {
				progressCheck.workitems = true;
				progressCheck.ok = false;
				progressCheck.message = "There are incomplete work items on this task.\nPlease complete outstanding work items before completing the task.";				
			}
		}
		
		return progressCheck;
	}

	/**
	 * Refreshes each progress note and then its status, returning them as SummaryData for display.
	 */
	public List<SummaryData> refreshProgressList(DatabaseHelper helper) {
		try {
			List<SummaryData> filtered = new ArrayList<SummaryData>();				
			Dao<JobStatusProgress, Integer> notesDao = helper.getCachedDao(JobStatusProgress.class);					
			Dao<JobStatusCode, Integer> statusDao = helper.getCachedDao(JobStatusCode.class);
			for (JobStatusProgress note: getProgressList()) {
				notesDao.refresh(note);
				statusDao.refresh(note.jobStatus);
				filtered.add(note);
			}
			return filtered;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * sentXml is cleared only on these in-memory copies to save memory.
	 */
	public List<SentForm> refreshSentFormList(DatabaseHelper helper) {
		try {
			List<SentForm> filtered = new ArrayList<SentForm>();				
			Dao<SentForm, Integer> formDao = helper.getCachedDao(SentForm.class);					
			for (SentForm form: getSentFormList()) {
				formDao.refresh(form);
				form.sentXml = null; // free up a bit of memory
				filtered.add(form);
			}
			return filtered;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Every form is refreshed, and only those whose formDetailId matches formId are kept.
	 */
	public List<SentForm> refreshSentFormForIdList(DatabaseHelper helper, Integer formId) {
		try {
			List<SentForm> filtered = new ArrayList<SentForm>();				
			Dao<SentForm, Integer> formDao = helper.getCachedDao(SentForm.class);					
			for (SentForm form: getSentFormList()) {
				formDao.refresh(form);
				if (form.formDetailId == formId) {
					form.sentXml = null; // free up a bit of memory
					filtered.add(form);
				}
			}
			return filtered;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}	
	
	public List<JobPhoto> refreshJobPhotoList(DatabaseHelper helper) {
		try {
			List<JobPhoto> filtered = new ArrayList<JobPhoto>();				
			Dao<JobPhoto, Integer> photoDao = helper.getCachedDao(JobPhoto.class);					
			for (JobPhoto photo: getJobPhotoList()) {
				photoDao.refresh(photo);
				filtered.add(photo);
			}
			return filtered;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}		
	
	
	/*
	 * Return the job number zero-padded and formatted as six digits, a slash and three digits.
	 */
	public String getFormattedJob() {
		// Appending ten zeros guarantees at least nine characters, so short numbers are
		// right-padded: "12345" becomes "123450/000". Characters past the ninth are dropped.
		String job = jobNo + "0000000000";
		return job.substring(0,6) + "/" + job.substring(6,9);
	}



	public String getJob(App app) {
		return getJob(app.isVixen());
	}

	/**
	 * When the flag is true the stored jobNo is returned as is; otherwise the number comes from a
	 * CPAJobDetails built around this job.
	 */
	public String getJob(boolean vixen) {
		if (vixen) {
			return jobNo;
		} else {
			return new CPAJobDetails(this).getJobNo();
		}
	}
	/**
	 * Returns an empty string when no logged date is set.
	 */
	public String getLoggedDate(SimpleDateFormat dateFormat) {
		if (loggedDate!=null) {
			return dateFormat.format(loggedDate);
		}
		return "";
	}

	/**
	 * Converts between the stored integer and WorkforceDataType; setDataType is how a row is
	 * marked as a type other than JOB.
	 */
	public WorkforceDataType getDataType() {
		return WorkforceDataType.getDataType(dataType);
	}

	public void setDataType(WorkforceDataType workforceDataType) {
		dataType = WorkforceDataType.getValue(workforceDataType);
	}

	/**
	 * Returns workSchedule2, normalising null to "" on the field, only when app.isVixen() is
	 * false; otherwise it returns an empty string.
	 */
	public String getWorkType(App app) {
		if (!app.isVixen()) {
			if (workSchedule2==null) {
				workSchedule2 = "";
			}	
			return workSchedule2;
		}
		return "";
	}
	
	/**
	 * Appends to the given list without clearing it, in order 1 to 4, one entry per non-blank
	 * code, each with description "N/A"; a null code throws on trim.
	 */
	public void setOldWorkSchedule(List<WorkSchedule> workSchedules) {
		addOldWorkSchedule(workSchedules, workSchedule1);
		addOldWorkSchedule(workSchedules, workSchedule2);
		addOldWorkSchedule(workSchedules, workSchedule3);
		addOldWorkSchedule(workSchedules, workSchedule4);
	}

	private void addOldWorkSchedule(List<WorkSchedule> workSchedules, String code) {
		if (code.trim().equals("")) return;
		WorkSchedule ws = new WorkSchedule();
		ws.code = code;
		ws.description = "N/A";
		workSchedules.add(ws);
	}

	/**
	 * Creates an NDRDetails(false) on first call, so the job from then on carries NDR data that
	 * createOrUpdate will save.
	 */
	public NDRDetails getNDRDetails() {
		if (ndrDetails==null) {
			ndrDetails = new NDRDetails(false);
		}
		return ndrDetails;
	}

	public void setNDRDetails(NDRDetails ndrDetails) {
		this.ndrDetails = ndrDetails;
	}

}
