/*
 * Stores job stage codes keyed by a unique numeric code and turns JobStage values into rows,
 * creating a missing stage row on demand. find is the entry point for a stage lookup; countStageAt
 * also calls it so the stage row exists before counting. createOrUpdate merges a parsed code into
 * the table by its code value. The count methods run raw SQL that joins stages to job_details and
 * return per-stage totals as string arrays, and getImageResource maps a code to its drawable.
 * Database errors are rethrown as RuntimeException throughout.
 */
package com.selretro.workforce.entities.job.staticcodes;

import com.selretro.workforce.R;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobStage;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "job_stage_code")
@Root(name = "jobStageCodeList")
public class JobStageCode implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String LOG_TAG = "JobStageCode";
    private static final String ID = "_id";
    private static final String JOB_STAGE_CODE_VERSION_ID = "job_stage_code_version_id";
    private static final String DESCRIPTION = "description";
    private static final String CODE = "code";
    private static final String SEQUENCE_ID = "sequence_id";

    @DatabaseField(columnName = ID, generatedId = true)
    public Integer id;

    @DatabaseField(columnName = JOB_STAGE_CODE_VERSION_ID, canBeNull = false, foreign = true)
    public JobStageCodeVersion version;

    /**
     * Unique across rows, so find and createOrUpdate can treat the first match on this column as
     * the only one.
     */
    @DatabaseField(columnName = CODE, canBeNull = false, uniqueIndexName="idx_job_stage_1")
    @Element(name = "jobStage")
    public Integer code;

    /**
     * Not read from XML, so parsed codes keep the default of 1.
     */
    @DatabaseField(columnName = SEQUENCE_ID, canBeNull = false, defaultValue = "1")
    public Integer sequenceId = 1;

    @DatabaseField(columnName = DESCRIPTION, canBeNull = false)
    @Element
    public String description;

    public JobStageCode(){}

    public JobStageCode(String description)
    {
        this.description = description;
    }

    /**
     * Looks up by the generated row id, not by stage code; ORMLite returns null when no row has
     * that id.
     */
    public static JobStageCode findForId(DatabaseHelper helper, Integer id) {
        try {
            return helper.getCachedDao(JobStageCode.class).queryForId(id);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the row whose code equals the stage's numeric value, and inserts one when none
     * exists, so callers get a row back rather than null.
     */
    public static JobStageCode find(DatabaseHelper helper, JobStage jobStage)
    {
        try {
            JobStageCode jobStageCode;

            Dao<JobStageCode, Integer> dao = helper.getCachedDao(JobStageCode.class);
            QueryBuilder<JobStageCode, Integer> builder = dao.queryBuilder();
            Where<JobStageCode, Integer> where = builder.where();
            where.eq(CODE, JobStage.getValue(jobStage));
            List<JobStageCode> jobStageCodes = where.query();

            // A new row joins the version row the stages were seeded with.
            if (jobStageCodes.size() == 0) {
                JobStageCode jobStageCode2 = new JobStageCode();
                jobStageCode2.code = JobStage.getValue(jobStage);
                jobStageCode2.version = helper.getCachedDao(JobStageCodeVersion.class).queryBuilder().queryForFirst();
                // A stage with no case here falls to the default and keeps a null description.
                switch (jobStage) {
                    case OUTSTANDING:
                        jobStageCode2.description = "Outstanding";
                        break;
                    case WIP:
                        jobStageCode2.description = "Work In Progress";
                        break;
                    case FOLLOWON:
                        jobStageCode2.description = "Follow On";
                        break;
                    case COMPLETED:
                        jobStageCode2.description = "Completed";
                        break;
                    case RECALLED:
                        jobStageCode2.description = "Follow On";
                        break;
                    case URGENT:
                        jobStageCode2.description = "Urgent";
                        break;
                    case OVERDUE:
                        jobStageCode2.description = "Overdue";
                        break;
                    default:
                        break;
                }
                // The new object has a null id, so createIfNotExists inserts it and returns it
                // with its generated id filled in.
                jobStageCode = dao.createIfNotExists(jobStageCode2);
            } else {
                jobStageCode = jobStageCodes.get(0);
            }

            return jobStageCode;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each result row is {stage id, description, job count, code}, all as strings. The count
     * covers job_details rows in that stage whose job_for_req is null or 0 and whose data_type is
     * 1. Rows are grouped and ordered by code, and a stage with no jobs still appears, with a
     * count of "0".
     */
    public static List<String[]> countStages(DatabaseHelper helper) {
        List<String[]> results;

        try {
            Dao<JobStageCode, Integer> dao = helper.getCachedDao(JobStageCode.class);

            GenericRawResults<String[]> raw = dao.queryRaw("SELECT js._id, js.description, (select count(j._id) from job_details j where j.job_stage_id = js._id and (j.job_for_req is null or j.job_for_req = 0) and j.data_type = 1), js.code FROM job_stage_code js GROUP BY js.code ORDER BY js.code");
            results = raw.getResults();
            // Closes the raw results once the list is built, which releases the underlying cursor.
            raw.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return results;
    }

    /**
     * Uses the same row layout as countStages but drops the data_type filter, so jobs of every
     * data type in a stage are counted. The jobStage argument only makes sure that stage's row
     * exists; it does not narrow the result.
     */
    public static List<String[]> countStageAt(DatabaseHelper helper, JobStage jobStage) {
        List<String[]> results;

        try {
            Dao<JobStageCode, Integer> dao = helper.getCachedDao(JobStageCode.class);

            // makes sure the stage row exists before counting
            find(helper, jobStage);
            GenericRawResults<String[]> raw = dao.queryRaw("SELECT js._id, js.description, (select count(j._id) from job_details j where j.job_stage_id = js._id and (j.job_for_req is null or j.job_for_req = 0)), js.code FROM job_stage_code js GROUP BY js.code ORDER BY js.code");
            results = raw.getResults();
            raw.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return results;
    }

    public static List<JobStageCode> findAll(DatabaseHelper helper)
    {
        List<JobStageCode> jobStageCodes;

        try {
            Dao<JobStageCode, Integer> dao = helper.getCachedDao(JobStageCode.class);

            jobStageCodes = dao.queryForAll();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return jobStageCodes;
    }

    public static int getImageResource(JobStageCode code) {
        return getImageResource(code.code);
    }

    /**
     * Codes that match no listed stage get the platform's transparent colour, so the caller still
     * has a resource to set. For example, OUTSTANDING gives the outstanding drawable, while URGENT
     * and OVERDUE fall to the default.
     */
    public static int getImageResource(final Integer code){
    	int result = android.R.color.transparent;
        switch(JobStage.getValue(code)){
    		case OUTSTANDING: result = R.drawable.job_outstanding;break;
    		case WIP: result = R.drawable.job_wip;break;
    		case FOLLOWON: result = R.drawable.job_follow_on;break;
    		case COMPLETED: result = R.drawable.job_complete;break;
    		case RECALLED: result = R.drawable.job_recalled;break;
            default:break;
    	}
    	return result;
    }

    public void refresh(DatabaseHelper helper) {
        try {
            helper.getCachedDao(JobStageCode.class).refresh(this);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Matches on the code column, not the id. When a row with this code exists, its id is copied
     * into this object and that row is overwritten, which keeps the unique code index intact;
     * otherwise this object is inserted. This object is returned in the update case, and the
     * inserted object in the other.
     */
    public JobStageCode createOrUpdate(Dao<JobStageCode, Integer> dao) throws SQLException {
        JobStageCode code;

        QueryBuilder<JobStageCode, Integer> builder = dao.queryBuilder();
        Where<JobStageCode, Integer> where = builder.where();
        where.eq(CODE, this.code);
        List<JobStageCode> codes = where.query();
        if (codes.size() == 0) {
            code = dao.createIfNotExists(this);
        } else {
            id = codes.get(0).id;
            dao.update(this);
            code = this;
        }

        return code;
    }

    @Override
    public String toString()
    {
        return description;
    }

    /**
     * Returns false only for a stage whose description is exactly "All"; every other description
     * counts as valid.
     */
    public boolean isValid()
    {
        return !(description.equals("All"));
    }
}
