package com.selretro.workforce.entities.job;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;

/**
 * Class models a stored JSON script together with the date it was received.
 * 
 */
@DatabaseTable(tableName = "json_script")
public class JsonScript implements Serializable
{
	/**
	 * An instance field, so it is not part of the static methods and is serialized with each
	 * object.
	 */
	private final String LOG_TAG = getClass().getSimpleName();
	private static final String ID = "_id";
	private static final String RECEIVED_DATE = "received_date";
	private static final String JSON_SCRIPT = "json_script";
	private static final long serialVersionUID = 1L;

	@DatabaseField(columnName = ID, generatedId = true)
	public int id;

	@DatabaseField(columnName = RECEIVED_DATE, canBeNull = false, dataType = DataType.DATE)
	public Date receivedDate;

	/**
	 * Only the script text is an XML element. The id and receivedDate are stored in the database
	 * only.
	 */
	@DatabaseField(columnName = JSON_SCRIPT, canBeNull = false)
	@Element
	public String jsonScript;


	/**
	 * Returns all persisted JsonScript instances.
	 * 
	 * @param helper
	 * 
	 * @return the list of all instances
	 */
	public static List<JsonScript> findAll(DatabaseHelper helper) throws SQLException
	{
		// Unlike findForId, this passes SQLException to the caller.
		return helper.getCachedDao(JsonScript.class).queryForAll();
	}


	/**
	 * Returns a JsonScript for the given JSON script id
	 * 
	 * @param helper 
	 * @param jsonScriptId
	 * 
	 * @return the queried JSON script entry 
	 */
	public static JsonScript findForId(DatabaseHelper helper, int jsonScriptId)
	{
		try
		{
			Dao<JsonScript, Integer> dao = helper.getCachedDao(JsonScript.class);
			// Returns null when no row has this id.
			return dao.queryForId(jsonScriptId);
		}
		catch (SQLException exception)
		{
			throw new RuntimeException(exception);
		}
	}
	

	/**
	 * Returns the JsonScript with the maximum id
	 * 
	 * @return the JsonScript with the maximum id, or null if there is none
	 */
	public static JsonScript findMaxId(DatabaseHelper helper)
	{
		JsonScript maxScript = null;
		try
		{
			QueryBuilder<JsonScript, Integer> queryBuilder = helper.getCachedDao(JsonScript.class).queryBuilder();
			// The highest id is the most recently inserted script, whatever its receivedDate.
			queryBuilder.orderBy(ID, false);
			queryBuilder.limit(1);

			List<JsonScript> scriptList = queryBuilder.query();
			if (scriptList.size() > 0)
				maxScript = scriptList.get(0);
		}
		catch (SQLException exception)
		{
			throw new RuntimeException(exception);
		}
		
		return maxScript;
	}


	public void create(DatabaseHelper helper) throws SQLException
	{
		Dao<JsonScript, Integer> dao = helper.getCachedDao(JsonScript.class);
		dao.create(this);
	}


	public void delete(DatabaseHelper helper) throws SQLException
	{
		Dao<JsonScript, Integer> dao = helper.getCachedDao(JsonScript.class);
		// Deletes by id, so the id must have been set by create or by a query.
		dao.delete(this);
	}

}
