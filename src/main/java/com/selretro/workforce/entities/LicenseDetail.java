/*
 * Holds the stored license: user credentials, login state, auth token, and lazily loaded
 * collections of licensed apps and configuration rows. Static helpers load the license by id 0 and
 * write changes back through its DAO. setConfiguration, getLicenseWarningDays and setProperty walk
 * the configuration collection and refresh each row from the database before reading it.
 * getProperty reads the rows as loaded. The add methods set each child's back-reference, so its
 * foreign column points at this license when the child is saved.
 */
package com.selretro.workforce.entities;

import com.selretro.workforce.App;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

@DatabaseTable(tableName = "license_detail")
public class LicenseDetail {

    private static final String LOG_TAG = LicenseDetail.class.getSimpleName();

    private static final String ID = "_id";
    private static final String USER = "user";

    private static final String LOGGED_IN = "logged_in";
    private static final String PASSWD = "passwd";
    private static final String TOKEN = "token";
    private static final int DEFAULT_LICENSE_WARNING = 28; //See getLicenseWarningDays()

    /**
     * Not generated: the caller assigns the id, and getLicense always looks for id 0.
     */
    @DatabaseField(columnName = ID, id = true)
    public int id = 0;
 @DatabaseField(columnName = USER, canBeNull = false)
    public String user;

    @DatabaseField(columnName = LOGGED_IN, canBeNull = false, defaultValue = "false", dataType = DataType.BOOLEAN)
    public boolean loggedIn = false;

    @DatabaseField(columnName = PASSWD, canBeNull = false)
    public String passwd;

    @DatabaseField(columnName = TOKEN, canBeNull = true)
    public String token;

    /**
     * Lazy: ORMLite fills it only for rows read from the database, and iterating it queries the
     * child table. A license built in memory has it null until an add method or getApps creates a
     * plain list.
     */
    @ForeignCollectionField(eager = false)
    private Collection<LicensedApp> apps;

    @ForeignCollectionField(eager = false)
    public Collection<Configuration> confs;

    /**
     * Deletes the app rows of the license stored under oldid and leaves the license row itself;
     * returns quietly when that license or its collection is absent.
     */
    public static void deleteAllApps(DatabaseHelper helper, int oldid) throws SQLException {
        Dao<LicenseDetail, Integer> dao = helper.getCachedDao(LicenseDetail.class);
        LicenseDetail licenseDetail = dao.queryForId(oldid);
        if (licenseDetail == null) return;
        if (licenseDetail.apps == null) return;

        Dao<LicensedApp, Integer> licAppsDao = helper.getCachedDao(LicensedApp.class);
        for (LicensedApp licApp : licenseDetail.apps) {
            licAppsDao.delete(licApp);
        }
    }

    public static void updateToken(DatabaseHelper helper, String authToken){
        LicenseDetail licenseDetail = getLicense(helper);
        licenseDetail.token = authToken;
        licenseDetail.update(helper);
    }

    public static void logOut(DatabaseHelper helper){
        LicenseDetail licenseDetail = getLicense(helper);
        licenseDetail.loggedIn = false;
        licenseDetail.update(helper);
    }

    public static LicenseDetail getLicense(DatabaseHelper helper) {
        try {
        // Returns null when no license row with id 0 exists.
        return helper.getCachedDao(LicenseDetail.class).queryForId(0);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public void addConfiguration(Configuration conf) {
        if (confs == null) {
            confs = new ArrayList<Configuration>();
        }
        // Setting the back-reference is what fills the license_details_id column when the
        // configuration is saved.
        conf.licenseDetails = this;
        confs.add(conf);
    }

    public void addLicensedApp(LicensedApp licApp) {
        if (apps == null) {
            apps = new ArrayList<LicensedApp>();
        }
        licApp.licenseDetails = this;
        apps.add(licApp);
    }

    public Collection<LicensedApp> getApps() {
        if (apps == null) {
            apps = new ArrayList<LicensedApp>();
        }
        return apps;
    }

    public LicenseDetail createOrUpdate(DatabaseHelper helper) throws SQLException {
        Dao<LicenseDetail, Integer> dao = helper.getCachedDao(LicenseDetail.class);
        QueryBuilder<LicenseDetail, Integer> query = dao.queryBuilder();
        Where<LicenseDetail, Integer> where = query.where();
        where.eq(ID, this.id);
        List<LicenseDetail> licDets = where.query();

        // When a row already exists, the stored loggedIn flag is copied in before the update, so
        // re-saving license data never changes the login state.
        if (licDets.size() == 0) {
            return dao.createIfNotExists(this);
        } else {
            LicenseDetail retLicDet = licDets.get(0);

            this.id = retLicDet.id;
            this.loggedIn = retLicDet.loggedIn;

            dao.update(this);
            return this;
        }
    }

    public void update(DatabaseHelper helper) {
        try {
            Dao<LicenseDetail, Integer> dao = helper.getCachedDao(LicenseDetail.class);
            dao.update(this);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public void setConfiguration(App application, DatabaseHelper helper) {
        try {
            Dao<Configuration, Integer> dao = helper.getCachedDao(Configuration.class);
            Properties properties = new Properties();
            // Each row is refreshed so its key and value come from the database before being
            // copied; a later row with the same key overwrites an earlier one in Properties.
            for (Configuration conf : confs) {
                dao.refresh(conf);
                properties.setProperty(conf.key, conf.value);
            }
            application.setProperties(properties);
            application.mUser = this.user;
            application.mPasswd = this.passwd;
            application.mToken = this.token;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public int getLicenseWarningDays(DatabaseHelper helper) throws SQLException {
        int licenseWarning = DEFAULT_LICENSE_WARNING;

        Dao<Configuration, Integer> confDao = helper.getCachedDao(Configuration.class);
        // Returns on the first license_warning row; with none, the default of 28 days stands. A
        // non-numeric value throws NumberFormatException.
        for (Configuration conf : confs) {
            confDao.refresh(conf);

            if (conf.key.equals("license_warning")) {
                licenseWarning = Integer.parseInt(conf.value);
                return licenseWarning;
            }
        }
        return licenseWarning;
    }

    public String getProperty(String key, String def)  {
        // Returns def when no row has the key; the first match wins.
        for (Configuration conf : confs) {
            if (conf.key.equals(key)) {
                def = conf.value;
                break;
            }
        }
        return def;
    }

    public void setProperty(DatabaseHelper helper, String key, String value) {
        try {
            Dao<Configuration, Integer> confDao = helper.getCachedDao(Configuration.class);
            // Only an existing key is changed; an unknown key creates no row, and nothing is
            // reported.
            for (Configuration conf : confs) {
                confDao.refresh(conf);
                if (conf.key.equals(key)) {
                    conf.value = value;
                    confDao.update(conf);
                    break;
                }
            }
        } catch  (SQLException e) {
            throw new RuntimeException(e);
      }
    }

}
