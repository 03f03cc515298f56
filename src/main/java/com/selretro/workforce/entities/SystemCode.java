/*
 * Maps system code key/value pairs, read from XML as sKey and sValue elements and stored in the
 * system_code table, each linked to a version row. Static helpers read all codes or look one up by
 * key, falling back to a default when it is absent.
 */
package com.selretro.workforce.entities;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "system_code")
@Root(name = "systemCodeList")
public class SystemCode {


	@DatabaseField(columnName = ID, generatedId=true)
	public int id;

	/**
	 * The unique index allows at most one row per code, so getProperty's first match is its only
	 * match.
	 */
	@DatabaseField(columnName = KEY, canBeNull=false, uniqueIndexName="idx_system_code_1")
	@Element(name = "sKey")
    public String key;

    /**
     * Empty by default both in the field initializer and in the column definition.
     */
    @DatabaseField(columnName = VALUE, canBeNull=false,defaultValue="")
	@Element(name = "sValue", required=false)
    public String value = "";

    @DatabaseField(columnName = SYSTEM_CODE_VERSION_ID, canBeNull=false, foreign=true)
    public SystemCodeVersion version;
    
	private static final String ID = "_id";

	private static final String KEY = "code";
	private static final String VALUE = "value";
	private static final String SYSTEM_CODE_VERSION_ID = "system_code_version_id";
	private static final String SERVICE_API = "workforce.service.api";

    public static List<SystemCode> findAll(DatabaseHelper helper) throws SQLException{
        Dao<SystemCode, Integer> dao = helper.getCachedDao(SystemCode.class);
        QueryBuilder<SystemCode, Integer> query = dao.queryBuilder();
        return query.query();
    }

    public static String getProperty(DatabaseHelper helper, String key) {
        return getProperty(helper, key, "");
    }

    public static String getProperty(DatabaseHelper helper, String key, String defVal)  {
        try {
            Dao<SystemCode, Integer> dao = helper.getCachedDao(SystemCode.class);
            QueryBuilder<SystemCode, Integer> query = dao.queryBuilder();
            Where<SystemCode, Integer> where = query.where();
            where.eq(KEY, key);
            List<SystemCode> codes = where.query();
            // A stored value overrides defVal even when it is the empty string.
            String ret = defVal;
            if (codes.size() > 0)
                ret = codes.get(0).value;
            return ret;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
    

	
	public static int getServiceAPI(DatabaseHelper helper){
		// A missing setting yields 0; a stored non-numeric value throws NumberFormatException.
		return Integer.parseInt(getProperty(helper, SERVICE_API, "0"));
	}
	

}
