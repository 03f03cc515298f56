/*
 * Maps a requisition status code between an XML list element and the req_status_code table, and
 * ties each row to a ReqStatusCodeVersion through a non-null foreign key. The static finders read
 * through the DatabaseHelper's cached DAO and wrap SQLException in RuntimeException, while the
 * instance update and delete pass it on to the caller. createOrUpdate merges a parsed code into
 * the table keyed on code. countStatus reports request counts per status joined against
 * req_details, and getImageResource turns a code into a drawable through ReqStatus. Equality and
 * hashing depend on code alone.
 */
package com.selretro.workforce.entities.req.staticcodes;

import com.selretro.workforce.R;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.req.ReqStatus;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="reqStatusCodeList")
@DatabaseTable(tableName="req_status_code")
public class ReqStatusCode {

	private static final String ID = "_id";
	private static final String CODE = "code";
	private static final String SEQUENCE_ID = "sequence_id";
	private static final String DESCRIPTION = "description";
	private static final String IN_USE = "in_use";
	private static final String REQ_STATUS_CODE_VERSION_ID = "req_status_code_version_id";

	@DatabaseField(columnName=ID, generatedId=true)
	public int id;
	
	/**
	 * The unique index allows at most one row per code value, which find and createOrUpdate rely
	 * on when they take the first match.
	 */
	@DatabaseField(columnName=CODE, canBeNull = false, uniqueIndexName="idx_req_status_1")
	@Element(name = "reqStatusCode")
	public Integer code;
	
	/**
	 * Defaults to 1 both in Java and in the column, so an XML element without sequenceId still
	 * stores 1.
	 */
	@DatabaseField(columnName=SEQUENCE_ID, canBeNull = false, defaultValue="1")
	@Element(required=false)
	public Integer sequenceId = 1;
	
	@DatabaseField(columnName=DESCRIPTION, canBeNull = false)
	@Element
	public String description;
	
	/**
	 * Not read from XML, so it must be set before insert because the column cannot be null.
	 */
	@DatabaseField(columnName=REQ_STATUS_CODE_VERSION_ID, foreign = true, canBeNull = false)
	public ReqStatusCodeVersion version;

	@DatabaseField(columnName=IN_USE, dataType=DataType.BOOLEAN_OBJ, defaultValue="true", canBeNull = false)
	@Element
	public Boolean inUse;

	/**
	 * Returns the row whose code equals the enum's integer value, or null when no row has it.
	 */
	public static ReqStatusCode find(DatabaseHelper dbh, ReqStatus reqStatus)
	{
		ReqStatusCode ret = null;

		
		try {
			Dao<ReqStatusCode,?> reqStatusCodeDao = dbh.getCachedDao(ReqStatusCode.class);
			QueryBuilder<ReqStatusCode,?> qb = reqStatusCodeDao.queryBuilder();
			Where<ReqStatusCode, ?> where = qb.where();
			where.eq(CODE, ReqStatus.getValue(reqStatus));
			List<ReqStatusCode> statusCodes = where.query();
			
			if(statusCodes.size() > 0)
				ret = statusCodes.get(0);
		
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		
		return ret;
	}

	public static ReqStatusCode findForId(DatabaseHelper dbh, Integer id)
	{
		ReqStatusCode ret = null;

		
		try {
			Dao<ReqStatusCode,Integer> reqStatusCodeDao = dbh.getCachedDao(ReqStatusCode.class);
			ret = reqStatusCodeDao.queryForId(id);
		
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		
		return ret;
	}
	
	public static List<ReqStatusCode> findAll(DatabaseHelper dbh)
	{
		List<ReqStatusCode> ret;
		
		try {
			Dao<ReqStatusCode,?> reqStatusCodeDao = dbh.getCachedDao(ReqStatusCode.class);
			ret = reqStatusCodeDao.queryBuilder().query();
		
			} catch (SQLException e) {
				throw new RuntimeException(e);			
			}
		return ret;
	}
	public static List<ReqStatusCode> findAllInUse(DatabaseHelper dbh)
	{
		List<ReqStatusCode> ret;
		
		try {
			Dao<ReqStatusCode,?> reqStatusCodeDao = dbh.getCachedDao(ReqStatusCode.class);
			QueryBuilder<ReqStatusCode, ?> qb = reqStatusCodeDao.queryBuilder();
			Where<ReqStatusCode, ?> where = qb.where();
			where.eq(IN_USE, true);
			ret = qb.query();
			
		} catch (SQLException e) {
			throw new RuntimeException(e);			
		}
		return ret;
	}
	
	/**
	 * Placeholder entry for a selection list: toString returns its description, while code, id and
	 * version stay unset.
	 */
	public static ReqStatusCode forList()
	{
		ReqStatusCode p = new ReqStatusCode();
		p.description = "Please Select";
		return p;
	}

	public static int getImageResource(ReqStatusCode statusCode)
	{
		return getImageResource(statusCode.code);
	}
	
	/**
	 * Maps the integer to a ReqStatus and picks its drawable; any status not listed falls back to
	 * the transparent colour, so no icon shows.
	 */
	public static int getImageResource(Integer statusCode)
	{
		int id;
		switch(ReqStatus.getValue(statusCode))
		{
			case CREATED:
				id = R.drawable.req_created;
				break;
			case SUBMITTED:
				id = R.drawable.req_submitted;
				break;
			case RECEIVED:
				id = R.drawable.req_received;
				break;
			case AWAITING_APPROVAL:
				id = R.drawable.req_awaiting_approval;
				break;
			case WITH_PURCHASER:
				id = R.drawable.req_with_purchaser;
				break;
			case ORDERED:
				id = R.drawable.req_ordered;
				break;
			case AVAILABLE:
				id = R.drawable.req_parts_available;
				break;
			case PART_DELIVERED:
				id = R.drawable.req_part_delivered;
				break;
			case DELIVERY_CONFIRMED:
				id = R.drawable.req_delivery_confirmed;
				break;
			default:
				id = android.R.color.transparent;
		}
		
		return id;
	}
	
	//Returns id, description, request count and code for each status code in use
	public static List<String[]> countStatus(DatabaseHelper dbh) {
		
		List<String[]> countList = null;
		try {
			Dao<ReqStatusCode,?> stCodDao = dbh.getCachedDao(ReqStatusCode.class);
			
			  // The left outer join keeps status codes that have no req_details rows, and count
			  // over the joined id counts only non-null values, so such codes report 0 instead of
			  // being dropped. GROUP BY code gives one row per code because code is unique.
			  // REPLACE_COL is swapped for the _id column name before the query runs.
			  String SQL = "SELECT rs.REPLACE_COL, rs.description, count(r.REPLACE_COL), rs.code" +
				 			" FROM req_status_code rs" +
				  			" LEFT OUTER JOIN req_details r ON rs.REPLACE_COL = r.req_status_code_id" +
				  			" where rs.in_use = 1" +
				  			" GROUP BY rs.code" +
				  			" ORDER BY rs.code";
			  
			GenericRawResults<String[]> results =  stCodDao.queryRaw(
					SQL.replace("REPLACE_COL", ReqStatusCode.ID));
			
			countList = results.getResults();
			
			// Closes the raw results after getResults has copied every row into the list.
			results.close();
			
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		
		
		return countList;
		

	}
	
	
	@Override
	public String toString()
	{
		return this.description;
		
	}

	//Reloads this object from the given database
	public void refresh(DatabaseHelper dbh)
	{
		try {
			Dao<ReqStatusCode,?> codeDao = dbh.getCachedDao(ReqStatusCode.class);
			// Overwrites this object's fields from the stored row with the same id.
			codeDao.refresh(this);
			
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}		
	}	
	
	public ReqStatusCode createOrUpdate(Dao<ReqStatusCode,Integer> reqStatusCodeDao)
	{
		try {
			//these status codes are always marked as not in use
			int intValue = code;
			if(intValue == 25 || 
					intValue == 900 || 
					intValue == 910 ||
					intValue == 920 ||
					intValue == 990)
					inUse = false;
			
			QueryBuilder<ReqStatusCode,Integer> qb = reqStatusCodeDao.queryBuilder();
			Where<ReqStatusCode, Integer> where = qb.where();
			where.eq(CODE, this.code);
			List<ReqStatusCode> statusCodes = where.query();
			//status code does not already exist
			if(statusCodes.size() == 0)
			{
				return reqStatusCodeDao.createIfNotExists(this);
			}
			else
			{
				// Taking the existing row's generated id makes update overwrite that row, where an
				// insert would break the unique code index.
				this.id = statusCodes.get(0).id;
				reqStatusCodeDao.update(this);
				return this;
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Two objects are equal when both codes are null or both hold the same value; id,
		// description and inUse are ignored, which matches hashCode.
		if (!(obj instanceof ReqStatusCode)) {
			return false;
		}
        ReqStatusCode other = (ReqStatusCode) obj;
        if (this.code == null && other.code != null || this.code != null
                 && !this.code.equals(other.code))
        {
            return false;
        }
        return true;
	}

	@Override
	public int hashCode() {
		return code != null ? code.hashCode() : 0;
	}

	/**
	 * Returns true only when exactly one row changed; SQLException reaches the caller unwrapped.
	 */
	public boolean update(DatabaseHelper dbh) throws SQLException
	{
		Dao<ReqStatusCode,?> reqStatusCodeDao = dbh.getCachedDao(ReqStatusCode.class);
		int changedRows = reqStatusCodeDao.update(this);
		
		return (changedRows == 1) ? true : false;
	}

	/**
	 * Deletes by id, so the object must carry the stored row's id; true means one row was removed.
	 */
	public boolean delete(DatabaseHelper dbh) throws SQLException
	{
		Dao<ReqStatusCode,?> reqStatusCodeDao = dbh.getCachedDao(ReqStatusCode.class);
		int changedRows = reqStatusCodeDao.delete(this);
		
		return (changedRows == 1) ? true : false;
	}
}
