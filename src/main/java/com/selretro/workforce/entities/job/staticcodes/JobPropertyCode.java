/*
 * Stores job properties as key/value rows and reads them back as typed settings. Every helper goes
 * through getProperty, which finds the row by key, falls back to a default when no row exists, and
 * wraps database errors in RuntimeException. Each helper then turns the string into a number, a
 * flag or a permission word, with its own rule for missing or unexpected values.
 */
package com.selretro.workforce.entities.job.staticcodes;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "job_property_code")
@Root(name = "remoteJobPropertiesList")
public class JobPropertyCode
{
    private static final String ID = "_id";
    private static final String JOB_PROPERTY_CODE_VERSION_ID = "job_property_code_version_id";

    private static final String KEY = "code";
    private static final String VALUE = "value";

    private static final String ASSETS_AUTO_SUBMIT = "assets.auto.submit";
    private static final String DELETE_COMPLETED_AFTER = "jobs.delete.after.completion";
    private static final String ALLOW_JOB_CREATION = "workforce.allow.job.creation";
    private static final String OVERRIDE_DELIVERY_DETAILS = "override.delivery.address";

    @DatabaseField(columnName = JobPropertyCode.ID, generatedId = true)
    public int id;

    @DatabaseField(columnName = JOB_PROPERTY_CODE_VERSION_ID, canBeNull = false, foreign = true)
    public JobPropertyCodeVersion version;

    /**
     * The unique index allows at most one row per key, so taking the first match in getProperty
     * loses nothing.
     */
    @DatabaseField(columnName = KEY, canBeNull = false, uniqueIndexName = "idx_job_property_code_1")
    @Element(name = "rKey")
    public String key;

    /**
     * An empty string rather than null, so a property sent without a value still meets the
     * not-null column, and string comparisons on it never see null.
     */
    @DatabaseField(columnName = VALUE, defaultValue = "", canBeNull = false)
    @Element(name = "rValue", required = false)
    public String value = "";

    public static List<JobPropertyCode> findAll(DatabaseHelper helper) throws SQLException
    {
        List<JobPropertyCode> codes;

        Dao<JobPropertyCode, Integer> dao;
        QueryBuilder<JobPropertyCode, Integer> builder;

        dao = helper.getCachedDao(JobPropertyCode.class);
        builder = dao.queryBuilder();
        codes = builder.query();
        return codes;
    }

    public static String getProperty(DatabaseHelper helper, String key){
        return getProperty(helper, key, "");
    }
    
    public static String getProperty(DatabaseHelper helper, String key, String defaultValue)
    {
        String property;
    	try{
            Dao<JobPropertyCode, Integer> dao;
            QueryBuilder<JobPropertyCode, Integer> builder;
            Where<JobPropertyCode, Integer> where;
            List<JobPropertyCode> codes;

            dao = helper.getCachedDao(JobPropertyCode.class);
            builder = dao.queryBuilder();
            where = builder.where();
            where.eq(KEY, key);
            codes = where.query();
            // A missing row yields the default, but a row whose value is empty yields the empty
            // string, not the default.
            property = codes.size() > 0 ? codes.get(0).value : defaultValue;
    	}catch(SQLException e){
    		throw new RuntimeException(e);
    	}
        return property;
    }

    /**
     * Any failure gives 0, whether it is a database error or a value Integer.parseInt rejects,
     * such as an empty string; for example, a stored "14" returns 14 while "14d" returns 0.
     */
    public static Integer deleteCompletedAfter(DatabaseHelper helper)
    {
        try
        {
            String code = getProperty(helper, DELETE_COMPLETED_AFTER, "0");
            return Integer.parseInt(code);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Returns true when either the health code lookup or the condition code lookup is exactly
     * "true". The second key is read only when the first is not "true". The match is
     * case-sensitive, so "TRUE" counts as false here.
     */
    public static boolean usingPlantWarnings(DatabaseHelper helper)
    {
        String property = getProperty(helper, "remotejobs.health.code.lookup", "false");
        boolean use = property.equals("true");

        if (!use)
        {
            property = getProperty(helper, "remotejobs.condition.code.lookup", "false");
            use = property.equals("true");
        }

        return use;
    }

    public static boolean usingOrderPrompting(DatabaseHelper helper)
    {
        String property = getProperty(helper, "remotejobs.health.code.lookup", "false");
        return property.equals("true");
    }

    /**
     * An empty stored value is also mapped to "allow", because getProperty returns the default
     * only when the key has no row.
     */
    public static String getTravelEntriesPermission(DatabaseHelper helper) throws SQLException
    {
        String code = getProperty(helper, "timesheet.allow.travel.entries", "allow");
        if (code.equals(""))
        {
            code = "allow";
        }
        return code;
    }

    /**
     * Boolean.parseBoolean ignores case, so "TRUE" enables this, unlike the exact match used for
     * the lookup keys; any other text, including an empty value, gives false.
     */
    public static boolean allowJobCreation(DatabaseHelper helper)
    {
        return Boolean.parseBoolean(getProperty(helper, ALLOW_JOB_CREATION, "false"));
    }

    public static boolean overrideDeliveryDetails(DatabaseHelper helper)
    {
        return Boolean.parseBoolean(getProperty(helper, OVERRIDE_DELIVERY_DETAILS, "false"));
    }

    public static boolean autoSubmitAssets(DatabaseHelper helper)
    {
        return Boolean.parseBoolean(getProperty(helper, ASSETS_AUTO_SUBMIT, "false"));
    }
}
