/*
 * Holds the NDR figures for one job: margin, sector, callout charge, approver, contract, master
 * client, spend limits and inclusive hours. Instances are read from XML with Simple XML and stored
 * in the ndr_details table with ORMLite. A row is tied to its job only through the plain
 * job_details_id column. createOrUpdate writes one row per job id. getSpendLimit and
 * getInclusiveHours pick a stored figure by the job's kind, so callers never read those private
 * fields directly.
 */
package com.selretro.workforce.entities.job;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.xml.EmptyStringConvertor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@DatabaseTable(tableName = "ndr_details")
@Root(strict = false)
public class NDRDetails
{
	public static final String ID = "_id";

	public static final String JOB_DETAILS_ID = "job_details_id";

	private static final String MARGIN_PERC = "margin_perc";

	/**
	 * The Java initialiser and the column default agree on zero, so a missing XML element or an
	 * insert without this column both give 0.00 rather than null.
	 */
	@DatabaseField(columnName = MARGIN_PERC, canBeNull = false,
			defaultValue = "0.00", dataType = DataType.BIG_DECIMAL)
	@Element(required = false)
	public BigDecimal marginPerc = BigDecimal.ZERO;
	
	private static final String SECTOR = "sector";
	/**
	 * An absent XML element leaves the same "UNKNOWN SECTOR" text that the column default gives.
	 */
	@DatabaseField(columnName = SECTOR, canBeNull = false, defaultValue = "UNKNOWN SECTOR")
	@Element(required = false)
	@Convert( EmptyStringConvertor.class )
	public String sector = "UNKNOWN SECTOR";

	private static final String CALLOUT_CHARGE = "callout_charge";
	@DatabaseField ( columnName = CALLOUT_CHARGE, canBeNull = false, defaultValue = "0.00", dataType = DataType.BIG_DECIMAL)
	@Element(required=false) public BigDecimal calloutCharge = BigDecimal.ZERO;
	
	private static final String APPROVER_NAME = "approver_name";
	@DatabaseField ( columnName = APPROVER_NAME, canBeNull = false, defaultValue="")
	@Element(required=false)
	@Convert( EmptyStringConvertor.class )
	public String approverName = "";
	
	private static final String APPROVER_CONTACT = "approver_contact";
	@DatabaseField ( columnName = APPROVER_CONTACT, canBeNull = false, defaultValue="")
	@Element(required=false)
	@Convert( EmptyStringConvertor.class )
	public String approverContact = "";
	
	private static final String CONTRACT = "contract";
	@DatabaseField ( columnName = CONTRACT, canBeNull = false, defaultValue="")
	@Element(required=false)
	@Convert( EmptyStringConvertor.class )
	public String contract = "";

	private static final String MASTER_CLIENT = "master_client";
	@DatabaseField ( columnName = MASTER_CLIENT, canBeNull = false, defaultValue="")
	@Element(required=false)
	@Convert( EmptyStringConvertor.class )
	public String masterClient = "";
	
	private static final String CALLOUT_SPEND_LIMIT = "callout_spend_limit";
	/**
	 * Private, and read only through getSpendLimit.
	 */
	@DatabaseField ( columnName = CALLOUT_SPEND_LIMIT, canBeNull = false, defaultValue = "0.00", dataType = DataType.BIG_DECIMAL)
	@Element(required=false) private BigDecimal calloutSpendLimit = BigDecimal.ZERO;
	
	private static final String PPM_SPEND_LIMIT = "ppm_spend_limit";
	@DatabaseField ( columnName = PPM_SPEND_LIMIT, canBeNull = false, defaultValue = "0.00", dataType = DataType.BIG_DECIMAL)
	@Element(required=false) private BigDecimal ppmSpendLimit = BigDecimal.ZERO;
	
	private static final String INCLUSIVE_HOURS = "inclusive_hours";
	/**
	 * Private, and read only through getInclusiveHours, which returns it for callout jobs alone.
	 */
	@DatabaseField ( columnName = INCLUSIVE_HOURS, canBeNull = false, defaultValue = "0.00", dataType = DataType.BIG_DECIMAL)
	@Element(required=false) private BigDecimal inclusiveHours = BigDecimal.ZERO;
	
	/**
	 * This is not an XML element, so it stays null after parsing until it is assigned.
	 * createOrUpdate filters on this column using the job's id.
	 */
	@DatabaseField( columnName = JOB_DETAILS_ID )
	public Integer jobDetailId;

	@DatabaseField(generatedId = true, columnName = ID)
	@Element(required = false)
	public Integer id;
	
	/**
	 * This field carries no annotation, so it is neither stored nor read from XML, and a reloaded
	 * row gets whatever the constructor set.
	 */
	public boolean sentWithJob;

	public NDRDetails()
	{
		// The no-argument constructor marks the record as sent with the job.
		this(true);
	}

	public NDRDetails( boolean sentWithJob)
	{
		this.sentWithJob = sentWithJob;
	}

	/**
	 * Reloads every mapped field from the row whose id equals this.id. An SQLException is rethrown
	 * unchecked.
	 */
	public void refresh( DatabaseHelper helper )
	{
		try
		{
			Dao<NDRDetails, Integer> dao = helper.getCachedDao( NDRDetails.class );
			dao.refresh( this );
		}
		catch( SQLException ex )
		{
			throw new RuntimeException( ex );
		}
	}

	/**
	 * Upserts by job. If no row has job_details_id equal to job.id, this object is inserted.
	 * Otherwise this takes the first match's id and that row is overwritten with this object's
	 * values. Example: job.id 42 matches row 7, so this.id becomes 7 and row 7 is updated. If
	 * several rows match, only the first one changes.
	 */
	public NDRDetails createOrUpdate(DatabaseHelper helper, JobDetails job) throws SQLException
	{
		Dao<NDRDetails, Integer> dao = helper.getCachedDao( NDRDetails.class );

		QueryBuilder<NDRDetails, Integer> qb = dao.queryBuilder();
		Where<NDRDetails, Integer> where = qb.where();
		where.eq( NDRDetails.JOB_DETAILS_ID, job.id );
		List<NDRDetails> list = where.query();

		NDRDetails details;

		if( list.size() == 0 )
			details = dao.createIfNotExists( this );
		else
		{
			details = this;
			details.id = list.get( 0 ).id;
			dao.update( this );
		}

		return details;
	}

	/**
	 * PPM is tested before callout, so a job that reports both gets the PPM limit. A job that is
	 * neither gets zero.
	 */
	public BigDecimal getSpendLimit(JobDetails job)
	{
		if(job.isPPM())
			return ppmSpendLimit;
		if(job.isCallout())
			return calloutSpendLimit;

		return BigDecimal.ZERO;
	}

	/**
	 * Only callout jobs have inclusive hours; every other job gets zero.
	 */
	public BigDecimal getInclusiveHours(JobDetails job)
	{
		if(job.isCallout())
			return inclusiveHours;

		return BigDecimal.ZERO;
	}
}
