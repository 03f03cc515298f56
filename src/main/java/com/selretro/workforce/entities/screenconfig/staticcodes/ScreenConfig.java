/*
 * Maps a screen_config row that is also read from XML, holding a screen definition as raw bytes
 * under a screen type, with a flag for whether it is in use. Each static finder gets the cached
 * DAO from the DatabaseHelper, runs its query and rethrows any SQLException unchecked, so callers
 * need no checked handling. Each row belongs to one ScreenConfigVersion through a required foreign
 * key.
 */
package com.selretro.workforce.entities.screenconfig.staticcodes;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "screen_config")
@Root(name="screenConfigList")
public class ScreenConfig
{
	private static String TAG = ScreenConfig.class.getName();

	private static final String ID = "_id";
	public @DatabaseField(columnName = ID, generatedId = true) int id;

	private static final String SCREEN_XML = "screen_xml";
	/**
	 * Stored as a raw byte array, and the column may hold null.
	 */
	public @DatabaseField(columnName = SCREEN_XML, dataType = DataType.BYTE_ARRAY, canBeNull = true) @Element byte[] screenXml;

	private static final String SCREEN_TYPE = "screen_type";
	/**
	 * Read from an XML element named configPK; findAll and findAllInUse sort ascending on this
	 * column.
	 */
	public @DatabaseField(columnName = SCREEN_TYPE, canBeNull = false) @Element(name="configPK") String screenType;

	private static final String IN_USE = "in_use";
	public @DatabaseField(columnName = IN_USE, canBeNull = false) @Element String inUse;

	private static final String LAST_AMENDED = "last_amended";
	/**
	 * Defaults to the time of construction, so an XML document without this element still gives
	 * the non-null column a value.
	 */
	public @DatabaseField(columnName = LAST_AMENDED, canBeNull = false) @Element(required = false) Date lastAmended = new Date();

	private static final String SCREEN_CONFIG_VERSION_ID = "screen_config_version_id";
	/**
	 * Has no XML annotation, so a deserialized instance carries null here and the caller must set
	 * it before insert, because the column refuses null.
	 */
	public @DatabaseField(columnName = SCREEN_CONFIG_VERSION_ID, canBeNull = false, foreign = true) ScreenConfigVersion version;

	public static List<ScreenConfig> findAll(DatabaseHelper helper)
	{
		try
		{
			Dao<ScreenConfig, Integer> dao = helper.getCachedDao(ScreenConfig.class);

			return dao.queryBuilder()
							.orderBy(SCREEN_TYPE, true)
							.query();
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static List<ScreenConfig> findAllInUse(DatabaseHelper helper)
	{
		try
		{
			Dao<ScreenConfig, Integer> dao = helper.getCachedDao(ScreenConfig.class);
			// Rows are sorted by screen type in the query and then filtered in memory, so the
			// result keeps that order.
			List<ScreenConfig> allScreens = dao.queryBuilder().orderBy(SCREEN_TYPE, true).query();
			List<ScreenConfig> found = new ArrayList<ScreenConfig>();
			
			for (ScreenConfig sc : allScreens)
			{
				// Only an exact, case-sensitive "Y" counts as in use; "y" or "N" is skipped.
				if (sc.inUse.equals("Y"))
				{
					found.add(sc);
				}
			}

			return found;
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public static List<ScreenConfig> findForScreenType(DatabaseHelper helper, String screenType)
	{
		try
		{
			Dao<ScreenConfig, Integer> dao = helper.getCachedDao(ScreenConfig.class);
			
			dao.queryForEq(ScreenConfig.SCREEN_TYPE, screenType);

			return dao.queryForEq(ScreenConfig.SCREEN_TYPE, screenType);
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static ScreenConfig findSingleScreenType(DatabaseHelper helper, String screenType)
	{
		try
		{
			Dao<ScreenConfig, Integer> dao = helper.getCachedDao(ScreenConfig.class);
			
			dao.queryForEq(ScreenConfig.SCREEN_TYPE, screenType);

			List<ScreenConfig> configs = dao.queryForEq(ScreenConfig.SCREEN_TYPE, screenType);
			
			if (configs.size() > 0)
			{
				// If several rows match, the first one returned by queryForEq is taken; if none
				// match, the result is null.
				return configs.get(0);
			}
			else
			{
				return null;
			}
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString()
	{
		return screenType;
	}
}
