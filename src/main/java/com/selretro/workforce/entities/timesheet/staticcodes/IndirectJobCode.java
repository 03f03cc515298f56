/*
 * Maps indirect job codes that are read from XML and stored in indirect_job_code, each linked to
 * an IndirectJobCodeVersion and unique on company number plus job number. Static helpers list all
 * codes, find one by that pair, or build a 'Please Select' placeholder for pick lists.
 * createOrUpdate upserts on the same pair. The Job getters reshape stored fields for display: a
 * compacted job number, a job type word and a fixed address line.
 */
package com.selretro.workforce.entities.timesheet.staticcodes;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.timesheet.Job;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "indirectJobsList")
@DatabaseTable(tableName = "indirect_job_code")
@SuppressWarnings("unused")
public class IndirectJobCode implements Job{

    private static final String ID = "_id";
    private static final String COMPANY_NO = "company_no";
    private static final String JOB_NO = "job_no";
    private static final String JOB_TYPE = "job_type";
    private static final String DESCRIPTION = "description";
    private static final String INDIRECT_JOB_CODE_VERSION_ID = "indirect_job_code_version_id";
    private static final String DISCONTINUED = "discontinued";

    public static List<IndirectJobCode> findAll(DatabaseHelper helper){

        try {
            Dao<IndirectJobCode, Integer> dao = helper.getCachedDao(IndirectJobCode.class);

            QueryBuilder<IndirectJobCode, Integer> qb = dao.queryBuilder();

            return qb.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    public static IndirectJobCode forList(){
        IndirectJobCode indirectJobCode = new IndirectJobCode();
        indirectJobCode.jobNo = "";
        indirectJobCode.description = "Please Select";
        return indirectJobCode;
    }

    /**
     * Unlike findAll, lets SQLException reach the caller; returns the match or null, and the
     * unique index on the pair allows at most one.
     */
    public static IndirectJobCode findForCompAndJob(DatabaseHelper helper, int company_no, String job_no) throws SQLException {

        Dao<IndirectJobCode, Integer> dao = helper.getCachedDao(IndirectJobCode.class);

        QueryBuilder<IndirectJobCode, Integer> qb = dao.queryBuilder();
        Where<IndirectJobCode, Integer> where = qb.where();
        where.eq(COMPANY_NO, company_no);
        where.and();
        where.eq(JOB_NO, job_no);

        List<IndirectJobCode> list = qb.query();

        if(list.size() > 0) return list.get(0);

        return null;

    }

    @DatabaseField(columnName = ID, generatedId = true)
    public int id;

    /**
     * Required link to the version row, so an instance without one cannot be stored.
     */
    @DatabaseField(foreign = true, canBeNull = false, columnName = INDIRECT_JOB_CODE_VERSION_ID)
    public IndirectJobCodeVersion version;

    @Element
    @DatabaseField(canBeNull = false, columnName = COMPANY_NO, uniqueIndexName = "idx_indirect_jobno_1")
    public Integer companyNo;

    @Element(name = "jobId")
    @DatabaseField(canBeNull = false, columnName = JOB_NO, uniqueIndexName = "idx_indirect_jobno_1")
    public String jobNo;

    @Element
    @DatabaseField(canBeNull = false, columnName = JOB_TYPE)
    public String jobType;

    @Element
    @DatabaseField(canBeNull = false, columnName = DESCRIPTION)
    public String description;

    @Element(required = false)
    @DatabaseField(canBeNull = false, columnName = DISCONTINUED, dataType = DataType.BOOLEAN, defaultValue = "false")
    public boolean discontinued;

    /**
     * Read from the XML payCode element but has no DatabaseField, so its value is never stored.
     */
    @Element(name = "payCode")
    public String ignore;

    public IndirectJobCode() {
    }

    @Override
    public Integer getCompanyNo() {
        return companyNo;
    }

    @Override
    public String getJobNo(){
        // Drops the character at index 6 and everything from index 10 on, then appends jobType;
        // jobNo needs at least 10 characters or substring throws. Example: 'ABCDEF-123' with type
        // 'S' gives 'ABCDEF123S'.
        return jobNo.substring(0,6) + jobNo.substring(7,10) + jobType;
    }

    @Override
    public String getJobType() {

        String jobType = "";

        // 'S' maps to PPM, 'J' to DAYWORKS, and any other value, empty included, to CALLOUT; a
        // null jobType throws here.
        if(this.jobType.equals("S")){

            jobType = "PPM";

        } else if(this.jobType.equals("J")){

            jobType = "DAYWORKS";

        } else {

            jobType = "CALLOUT";

        }

        return jobType;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getAddress1() {
        return "Indirect Job";
    }

    @Override
    public String toString() {
        return this.jobNo + " ~ " + this.description;
    }

    /**
     * Looks for a row with the same companyNo and jobNo; with none it inserts this object,
     * otherwise it copies that row's id onto this object and updates, so the stored row takes
     * every field from this instance. Either way the returned object carries the stored id.
     */
    public IndirectJobCode createOrUpdate(Dao<IndirectJobCode, Integer> dao) throws SQLException {

        IndirectJobCode retVal;

        QueryBuilder<IndirectJobCode, Integer> qb = dao.queryBuilder();
        Where<IndirectJobCode, Integer> where = qb.where();
        where.eq(COMPANY_NO, companyNo)
                .and()
                .eq(JOB_NO, jobNo);

        List<IndirectJobCode> result = qb.query();
        if (result.size() == 0) {
            retVal = dao.createIfNotExists(this);
        } else {
            this.id = result.get(0).id;
            dao.update(this);
            retVal = this;
        }

        return retVal;
    }
}
