/*
 * Records a form sent for a job: the sent XML bytes, send and receive times, the form detail id
 * and the title. Each row belongs to a job_details row. Static methods find rows by id or job and
 * delete rows by title or form detail id, while create and update write single rows. As a
 * SummaryData entry of type SENT_FORM, a sent form reports sentDate as its time and formTitle as
 * its description.
 */
package com.selretro.workforce.entities.job;

import android.util.Log;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable( tableName = "sent_form" )
public class SentForm implements SummaryData, Serializable {
    private static final long serialVersionUID = 1L;
    private static final String LOG_TAG = SentForm.class.getSimpleName();
    private static final String ID = "_id";
    private static final String JOB_DETAILS_ID = "job_details_id";
    private static final String SENT_DATE = "sent_date_time";
    private static final String RECEIVED_DATE = "received_date_time";
    private static final String FORM_DETAIL_ID = "form_detail_id";
    private static final String FORM_TITLE = "form_title";
    private static final String SENT_XML = "sent_xml";

    @DatabaseField( generatedId = true, columnName = ID )
    public int id;

    /**
     * foreignAutoRefresh loads the job's columns whenever a SentForm is read. The column
     * definition declares ON DELETE CASCADE, so when the database enforces foreign keys, deleting
     * a job also deletes its sent forms.
     */
    @DatabaseField( foreign = true,
            foreignAutoRefresh = true,
            columnDefinition = "integer references job_details(_id) on delete cascade",
            canBeNull = false,
            columnName = JOB_DETAILS_ID )
    public JobDetails jobDetails;

    @DatabaseField( canBeNull = false,
            columnName = SENT_DATE,
            dataType = DataType.DATE )
    public Date sentDate;

    /**
     * Nullable, unlike sentDate, and stays null until a receipt time is set.
     */
    @DatabaseField( columnName = RECEIVED_DATE,
            dataType = DataType.DATE )
    public Date receivedDate;

    @DatabaseField( canBeNull = false, columnName = FORM_DETAIL_ID )
    public int formDetailId;

    @DatabaseField( canBeNull = false, columnName = FORM_TITLE )
    public String formTitle;

    @DatabaseField( columnName = SENT_XML, dataType = DataType.BYTE_ARRAY, canBeNull = false )
    public byte[] sentXml;

    public static List<SentForm> findAll( DatabaseHelper helper ) throws SQLException {
        return helper.getCachedDao( SentForm.class ).queryForAll();
    }

    /**
     * After loading the form by id, its job is refreshed again through the job DAO so that all of
     * the job's columns are current.
     */
    public static SentForm findForId( DatabaseHelper helper, int id ) {
        try {
            Dao<SentForm, Integer> sentFormDao = helper.getCachedDao( SentForm.class );
            Dao<JobDetails, Integer> jobDao = helper.getCachedDao( JobDetails.class );
            SentForm form = sentFormDao.queryForId( id );
            jobDao.refresh( form.jobDetails );
            return form;
        } catch( SQLException e ) {
            throw new RuntimeException( e );
        }
    }

    /**
     * First resolves the job through JobDetails.findForId, then selects forms whose job column
     * equals that job's id. An exception in either step is logged and an empty list returned.
     */
    public static List<SentForm> findForJobId( DatabaseHelper helper, int jobId ) {
        List<SentForm> formList = new ArrayList<SentForm>();

        try {
            Dao<SentForm, Integer> formDao = helper.getCachedDao( SentForm.class );
            JobDetails job = JobDetails.findForId(helper, jobId);

            QueryBuilder<SentForm, Integer> formBuilder = formDao.queryBuilder();
            Where<SentForm, Integer> formWhere = formBuilder.where();
            formWhere.eq(JOB_DETAILS_ID, job.id);
            formList = formWhere.query();
        } catch( Exception e ) {
            Log.e( LOG_TAG, "Unable to load jobs", e );
        }

        return formList;
    }

    /**
     * Deletes every row whose title equals formTitle exactly and returns how many rows were
     * removed. On an SQL error it prints the message and rethrows unchecked.
     */
    public static int deleteForFormTitle( DatabaseHelper helper, String formTitle ) {
        try {
            Dao<SentForm, Integer> formDao = helper.getCachedDao( SentForm.class );
            DeleteBuilder<SentForm, Integer> deleteBuilder = formDao.deleteBuilder();
            Where<SentForm, Integer> where = deleteBuilder.where();
            where.eq(FORM_TITLE, formTitle );
            return formDao.delete(deleteBuilder.prepare() );
        } catch( SQLException e ) {
            System.out.println("ERROR deleting sent form for Form Title: " + formTitle + " - " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Works like deleteForFormTitle but matches on formDetailId; it returns the deleted count and
     * rethrows failures unchecked.
     */
    public static int deleteForFormId( DatabaseHelper helper, int formDetailId ) {
        try {
            Dao<SentForm, Integer> formDao = helper.getCachedDao( SentForm.class );
            DeleteBuilder<SentForm, Integer> deleteBuilder = formDao.deleteBuilder();
            Where<SentForm, Integer> where = deleteBuilder.where();
            where.eq(FORM_DETAIL_ID, formDetailId );
            return formDao.delete(deleteBuilder.prepare() );
        } catch( SQLException e ) {
            System.out.println("ERROR deleting sent form for Form ID: " + formDetailId + " - " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Inserts this form; jobDetails must be set, because its column is non-null.
     */
    public void create( DatabaseHelper helper) throws SQLException {
        Dao<SentForm, Integer> dao = helper.getCachedDao( SentForm.class );
        dao.create( this );
    }

    public void update( DatabaseHelper helper ) {
        try {
            Dao<SentForm, Integer> dao = helper.getCachedDao( SentForm.class );
            dao.update( this );
        } catch( SQLException e ) {
            throw new RuntimeException( e );
        }
    }

    @Override
    public SummaryType getType() {
        return SummaryType.SENT_FORM;
    }

    /**
     * The summary time is when the form was sent; receivedDate plays no part here.
     */
    @Override
    public Date getDateTime() {
        return sentDate;
    }

    @Override
    public String getDescription() {
        return formTitle;
    }

    /**
     * Sent forms have no notes, so this returns an empty string rather than null.
     */
    @Override
    public String getNotes() {
        return "";
    }

    /**
     * The summary's payload is the form itself.
     */
    @Override
    public SentForm getData() {
        return this;
    }
}
