/*
 * Maps key/value settings rows in the configuration table, each tied to a license row, and offers
 * static lookups by key through ORMLite. Lookups take the first row whose key matches, so
 * duplicate keys resolve to whichever row the query returns first. createOrUpdate keeps one row
 * per key by reusing an existing row's id. shouldAutoLogin combines a license's logged-in flag
 * with the auto_login setting. When both hold, it loads the license's settings into the
 * application.
 */
package com.selretro.workforce.entities;

import android.util.Log;

import com.selretro.workforce.App;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "configuration")
public class Configuration {
    private static final String KEY = "key";
    private static final String VALUE = "value";


    private static final String ID = "_id";
    private static final String LICENSE_DETAILS_ID = "license_details_id";

    private static final String LOG_TAG = Configuration.class.getSimpleName();

    @DatabaseField(columnName = ID, generatedId = true)
    public int id = 0;

    /**
     * Indexed because every lookup in this class filters on this column.
     */
    @DatabaseField(columnName = KEY, canBeNull = false, index = true)
    public String key;

    @DatabaseField(columnName = VALUE, canBeNull = false)
    public String value;

    @DatabaseField(columnName = LICENSE_DETAILS_ID, canBeNull = false, foreign = true)
    public LicenseDetail licenseDetails;

    /**
     * Returns null both when no row matches and when the query fails; failures are only logged.
     */
    public static Configuration findForProperty(DatabaseHelper helper, String propName) {
        Configuration result = null;
        try {
            Dao<Configuration, Integer> dao = helper.getCachedDao(Configuration.class);
            QueryBuilder<Configuration, Integer> query = dao.queryBuilder();
            Where<Configuration, Integer> where = query.where();
            where.eq(KEY, propName);
            List<Configuration> props = where.query();
            if (props.size() != 0)
                result = props.get(0);
        } catch (SQLException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return result;
    }

    public static boolean shouldAutoLogin(DatabaseHelper helper,
                                          LicenseDetail licenseDetail, App application) {
        if (licenseDetail.loggedIn) {
            Configuration config = Configuration.findForProperty(helper, "auto_login");
            // Only the exact lowercase string "true" enables auto login; "TRUE" does not.
            if (config != null && config.value.equals("true")) {
                // Side effect before returning true: the license's settings and credentials are
                // copied into the application.
                licenseDetail.setConfiguration(application, helper);
                return true;
            }
        }
        return false;
    }

    public static Configuration checkSignOnStatus(DatabaseHelper helper) {
        try {
            Dao<Configuration, Integer> dao = helper.getCachedDao(Configuration.class);
            QueryBuilder<Configuration, Integer> query = dao.queryBuilder();
            Where<Configuration, Integer> where = query.where();
            where.eq(KEY, "causeway.signed_on");
            List<Configuration> props = where.query();
            Configuration conf = null;
            if (props.size() != 0)
                conf = props.get(0);
            // The first call creates the sign-on row with a fixed default value, linked to the
            // license with id 0; later calls return the stored row unchanged.
            if (conf == null) {
                LicenseDetail licenseDetail = LicenseDetail.getLicense(helper);
                Configuration newConf = new Configuration();
                newConf.key = "causeway.signed_on";
                newConf.licenseDetails = licenseDetail;
                newConf.value = "810";
                conf = dao.createIfNotExists(newConf);
            }
            return conf;
        } catch (SQLException e) {
            // Unlike findForProperty, database failures here surface as unchecked exceptions.
            throw new RuntimeException(e);
        }
    }

    public Configuration createOrUpdate(DatabaseHelper helper) {
        try {
            Dao<Configuration, Integer> dao = helper.getCachedDao(Configuration.class);
            QueryBuilder<Configuration, Integer> query = dao.queryBuilder();
            Where<Configuration, Integer> where = query.where();
            where.eq(KEY, this.key);
            List<Configuration> confs = where.query();
            if (confs.size() == 0) {
                return dao.createIfNotExists(this);
            } else {
                // Taking the stored row's id makes update overwrite that row rather than insert a
                // second row with the same key.
                this.id = confs.get(0).id;
                dao.update(this);
                return this;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public int update(DatabaseHelper helper) throws SQLException {
        Dao<Configuration, Integer> dao = helper.getCachedDao(Configuration.class);
        // Returns the count of rows ORMLite updated, which is 0 when no row has this id.
        return dao.update(this);
    }
}
