/*
 * Stores form XML as raw bytes in the pending_form_update table, together with its job id, form
 * name and title, all of which are required columns. Static finders read rows by id, job id or
 * form name, and instance methods write them. Error handling varies by method. The job-id and
 * form-name finders log and return an empty list. findForId and update rethrow as
 * RuntimeException. create and createOrUpdate pass the SQLException to the caller.
 */
package com.selretro.workforce.entities.job;

import android.util.Log;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable ( tableName = "pending_form_update")
public class PendingFormUpdate 
{
	private static final String LOG_TAG = "SentForm";
	private static final String ID = "_id";
	private static final String JOB_ID  = "job_id";
	private static final String FORM_NAME = "form_name";
	private static final String FORM_TITLE = "form_title";

	@DatabaseField ( generatedId = true, columnName = ID)
	public int id;
	
	@DatabaseField ( columnName = JOB_ID, canBeNull = false)
	public String jobId;
	
	@DatabaseField ( columnName = FORM_NAME, canBeNull = false)
	public String formName;
	
	@DatabaseField ( columnName = FORM_TITLE, canBeNull = false)
	public String formTitle;
	
	// No encoding is applied here; the bytes are stored exactly as given and must not be null.
	@DatabaseField ( columnName = "form_xml", dataType = DataType.BYTE_ARRAY, canBeNull = false)
	public byte[] formXml;
	
	public static List<PendingFormUpdate> findAll( DatabaseHelper helper ) throws SQLException
	{
		return helper.getCachedDao( PendingFormUpdate.class ).queryForAll();
	}
	
	// Returns null when no row has this id, as ORMLite's queryForId does.
	public static PendingFormUpdate findForId( DatabaseHelper helper, int id )
	{
		try
		{
			return helper.getCachedDao( PendingFormUpdate.class ).queryForId( id );
		}
		catch( SQLException e )
		{
			throw new RuntimeException( e );
		}
	}

	// Matches with LIKE, so % and _ in jobId act as wildcards. Any exception is logged and an
	// empty list returned, so a failure looks the same as finding nothing.
	public static List<PendingFormUpdate> findForJobId(DatabaseHelper helper, String jobId) 
	{
		List<PendingFormUpdate> formList = new ArrayList<PendingFormUpdate>();
		
		try 
		{
			QueryBuilder<PendingFormUpdate, Integer> formBuilder = helper.getCachedDao(PendingFormUpdate.class).queryBuilder();
			Where<PendingFormUpdate, Integer> formWhere = formBuilder.where();
			formWhere.like(JOB_ID, jobId);
			formList =  formWhere.query();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Unable to load by job id", e);
		}
		
		return formList;
	}
	
	// Uses the same LIKE matching and the same log-and-return-empty behaviour as findForJobId,
	// applied to the form name.
	public static List<PendingFormUpdate> findForFormName(DatabaseHelper helper, String formName)
	{
		List<PendingFormUpdate> formList = new ArrayList<PendingFormUpdate>();
		
		try
		{
			QueryBuilder<PendingFormUpdate, Integer> formBuilder = helper.getCachedDao(PendingFormUpdate.class).queryBuilder();
			Where<PendingFormUpdate, Integer> formWhere = formBuilder.where();
			formWhere.like(FORM_NAME, formName);
			formList = formWhere.query();
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "Unable to load by form name", e);
		}
		
		return formList;
	}

	// Inserts a new row; ORMLite fills id from the generated key.
	public void create( DatabaseHelper helper) throws SQLException
	{
		Dao<PendingFormUpdate, Integer> dao = helper.getCachedDao( PendingFormUpdate.class );
		dao.create( this );
	}

	public void update( DatabaseHelper helper )
	{
		try
		{
			Dao<PendingFormUpdate, Integer> dao = helper.getCachedDao( PendingFormUpdate.class );
			dao.update( this );
		}
		catch( SQLException e )
		{
			throw new RuntimeException( e );
		}
	}
	
	// Matches on an exact form name, unlike the LIKE used by findForFormName. With no match, this
	// object is inserted. With a match, the stored row's name, title, job id and id are copied
	// onto this object before updating, so only formXml really changes. Example: stored row 5 has
	// title "A" and job "J1", this has title "B" and new XML; row 5 keeps "A" and "J1" and gets
	// the new XML.
	public PendingFormUpdate createOrUpdate(DatabaseHelper helper) throws SQLException {
		Dao<PendingFormUpdate, Integer> dao = helper.getCachedDao( PendingFormUpdate.class );

		QueryBuilder<PendingFormUpdate, Integer> qb = dao.queryBuilder();
		Where<PendingFormUpdate, Integer> where = qb.where();
		where.eq( FORM_NAME, formName );
		List<PendingFormUpdate> list = where.query();

		PendingFormUpdate update;
		if( list.size() == 0 )
			update = dao.createIfNotExists( this );
		else
		{
			update = this;
			PendingFormUpdate rep = list.get(0);
			update.formName = rep.formName;
			// Writes the old and new title to standard output.
			System.out.println("**********  Setting title: was " + update.formTitle + "  changed to " + rep.formTitle);
			update.formTitle = rep.formTitle;
			update.jobId = rep.jobId;
			update.id = rep.id;
			// Updates by this.id, which is taken from the matched row; the row changed is
			// the stored one for this form name.
			dao.update( this );
		}
		
		return update;
	}
}
