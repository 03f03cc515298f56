/*
 * Stores job status codes keyed by a unique string code, maps JobStatus values and codes to rows
 * and drawables, and merges parsed codes into the table. find and findAll pass SQLException to the
 * caller, while findById wraps it in RuntimeException and refresh discards any exception. forList
 * supplies an unsaved placeholder entry whose string form is "Please Select".
 */
package com.selretro.workforce.entities.job.staticcodes;

import com.selretro.workforce.R;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobStatus;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "job_status_code")
@Root(name = "jobStatusCodeList")
public class JobStatusCode implements Serializable
{
    private static final String LOG_TAG = "JobStatusCode";
    private static final long serialVersionUID = 1L;
    
    private static final String ID = "_id";
    private static final String JOB_STATUS_CODE_VERSION_ID = "job_status_code_version_id";
    private static final String DESCRIPTION = "description";
    private static final String CODE = "code";
    private static final String SEQUENCE_ID = "sequence_id";

    @DatabaseField(columnName = ID, generatedId = true)
    public int id;

    @DatabaseField(columnName = JOB_STATUS_CODE_VERSION_ID, canBeNull = false, foreign = true)
    public JobStatusCodeVersion version;

    /**
     * Unique, so the first row matched on this column in find and createOrUpdate is the only one.
     */
    @DatabaseField(columnName = CODE, canBeNull = false, uniqueIndexName="idx_job_status_1")
    @Element(name = "statusId")
    public String code;

    /**
     * Not read from XML, so parsed codes keep the default of 1.
     */
    @DatabaseField(columnName = SEQUENCE_ID, canBeNull = false, defaultValue = "1")
    public Integer sequenceId = 1;

    @DatabaseField(columnName = DESCRIPTION, canBeNull = false)
    @Element
    public String description;

    public JobStatusCode()
    {
    }

    /**
     * Returns null, not a new row, when no status has this code, so callers must check the result.
     */
    public static JobStatusCode find(DatabaseHelper helper, JobStatus jobStatus) throws SQLException{
    	JobStatusCode result = null;
    	Dao<JobStatusCode, Integer> dao = helper.getCachedDao(JobStatusCode.class);
        QueryBuilder<JobStatusCode, Integer> builder = dao.queryBuilder();
        Where<JobStatusCode, Integer> where = builder.where();
        where.eq(CODE, JobStatus.getValue(jobStatus));
        List<JobStatusCode> jobStatusCodes = where.query();
        if(jobStatusCodes.size() > 0){
        	result = jobStatusCodes.get(0);
        }
    	return result;
    }

    /**
     * Looks up by the generated row id; ORMLite returns null when the id is absent.
     */
    public static JobStatusCode findById(DatabaseHelper helper, Integer id) {
        try {
            return helper.getCachedDao(JobStatusCode.class).queryForId(id);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<JobStatusCode> findAll(final DatabaseHelper helper) throws SQLException{
    	Dao<JobStatusCode, Integer> dao = helper.getCachedDao(JobStatusCode.class);
        QueryBuilder<JobStatusCode, Integer> builder = dao.queryBuilder();
    	return builder.query();
    }

    /**
     * Builds an unsaved placeholder with a null code and id 0; its string form is "Please Select".
     */
    public static JobStatusCode forList(){
        JobStatusCode code = new JobStatusCode();
        code.description = "Please Select";
        return code;
    }

    public static int getImageResource(JobStatusCode code){
        return getImageResource(code.code);
    }

    /**
     * Statuses with no listed case get the platform's transparent colour. Both refusal statuses
     * share the rejected drawable.
     */
    public static int getImageResource(final String code){
    	int result = android.R.color.transparent;
        switch(JobStatus.getValue(code)){
    		case RECEIVED: result = R.drawable.job_received;break;
    		case ACCEPTED: result = R.drawable.job_accepted;break;
    		case TRAVELLING: result = R.drawable.job_travelling;break;
            case ON_SITE: result = R.drawable.job_onsite;break;
            case DELAYED: result = R.drawable.job_delayed;break;
            case OFF_SITE: result = R.drawable.job_offsite;break;
            case COMPLETED: result = R.drawable.job_complete;break;
            case REFUSE_AFTER: case REFUSE_BEFORE: result = R.drawable.job_rejected;break;
            case RECALLED: result = R.drawable.job_recalled;break;
            default:break;
    	}
    	return result;
    }

    @Override
    public String toString()
    {
        return description;
    }

    /**
     * Reloads this object's fields from its row. Any exception is ignored, which leaves the fields
     * as they were.
     */
    public void refresh(DatabaseHelper helper) {
        try {
            helper.getCachedDao(JobStatusCode.class).refresh(this);
        } catch (Exception e) { }
    }

    /**
     * Looks for an existing row with the same code. If one exists, its id is copied into this
     * object and that row is overwritten, which keeps the unique code index intact. If none
     * exists, createIfNotExists inserts this object, because its id matches no row.
     */
    public JobStatusCode createOrUpdate(Dao<JobStatusCode, Integer> dao) throws SQLException
    {
        com.selretro.workforce.entities.job.staticcodes.JobStatusCode _return = null;
        QueryBuilder<com.selretro.workforce.entities.job.staticcodes.JobStatusCode, Integer> builder;
        List<com.selretro.workforce.entities.job.staticcodes.JobStatusCode> values;    	

        com.selretro.workforce.entities.job.staticcodes.JobStatusCode value = this;
        builder = dao.queryBuilder();
    	final Where<com.selretro.workforce.entities.job.staticcodes.JobStatusCode, Integer> where = builder.where();
    	where.eq(CODE, value.code);
    	// Runs the builder, which carries the where clause set on the line above.
    	values = builder.query();
        if(values.size() > 0){
            this.id = values.get(0).id;
            _return = this;
            dao.update(_return);
        }
        else{
            _return = dao.createIfNotExists(value);
        }

        return _return;
    }
}
