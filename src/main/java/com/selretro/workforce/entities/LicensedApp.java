/*
 * Stores one row per licensed application name, with its expiry held as an encrypted,
 * Base64-encoded string, and answers whether an application's license is still current.
 * isApplicationLicensed looks up the row for the enum name and compares the decrypted expiry with
 * the current time. MW_EVALUATIONS is the exception and depends only on a configuration setting.
 * createOrUpdate keeps one row per name.
 */
package com.selretro.workforce.entities;

import com.selretro.workforce.Base64;
import com.selretro.workforce.messaging.Encryptor;
import com.selretro.workforce.messaging.EncryptorException;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "licensed_app")
public class LicensedApp {

    private static final String ID = "_id";

    private static final String APP_NAME = "app_name";
    private static final String APP_DATE = "app_date";
    private static final String LICENSE_DETAILS_ID = "license_details_id";

    /**
     * Shared static parser for the dd/MM/yy date prefix of the decrypted expiry text.
     */
    private static SimpleDateFormat FORMATTER = new SimpleDateFormat("dd/MM/yy");
    private final String LOG_TAG = getClass().getSimpleName();

    @DatabaseField(columnName = ID, generatedId = true)
    public  int id = 0;

    @DatabaseField(columnName = APP_NAME, canBeNull = false, index=true)
    public String appName;

    @DatabaseField(columnName = APP_DATE, canBeNull = false)
    public String appDate;

    @DatabaseField(columnName = LICENSE_DETAILS_ID, canBeNull = false, foreign = true)
    public LicenseDetail licenseDetails;

	public  static boolean isApplicationLicensed(DatabaseHelper helper, LicensedApp.Applications application) {
        /*
         * Evaluations are licensed through a configuration property rather than a licensed app entry.
        */
        if (application.toString().equals("MW_EVALUATIONS")) {
            // Any letter case of "true" in the vixen.evaluations setting counts; a missing row or
            // value means unlicensed.
            Configuration evalConfig = Configuration.findForProperty(helper, "vixen.evaluations");
            if (evalConfig != null) {
                if (evalConfig.value != null){
                    if (evalConfig.value.equalsIgnoreCase("true")){
                        return true;
                    }
                }
            }
            return false;
        }

	   try {
    		Dao<LicensedApp, Integer> dao = helper.getCachedDao(LicensedApp.class);
    		QueryBuilder<LicensedApp, Integer> query = dao.queryBuilder();
    		Where<LicensedApp, Integer> where = query.where();
    		where.eq(APP_NAME, application.toString());
    		List<LicensedApp> licApps = where.query();

    		if (licApps.size() > 0) {
    			LicensedApp licApp = licApps.get(0);
    			// Licensed only while the expiry is strictly after now; the first matching row
    			// decides.
    			return (licApp.getExpiryDate().after(new java.util.Date()));
    		}
    		else
    			return false;
    	} catch (SQLException e) {
    	    throw new RuntimeException(e);
		}
	}

    public LicensedApp createOrUpdate(DatabaseHelper helper) throws SQLException {
		Dao<LicensedApp, Integer> dao = helper.getCachedDao(LicensedApp.class);
		QueryBuilder<LicensedApp, Integer> query = dao.queryBuilder();
		Where<LicensedApp, Integer> where = query.where();
		where.eq(APP_NAME, this.appName);
		List<LicensedApp> licApps = where.query();

		if (licApps.size() == 0)
    		return dao.createIfNotExists(this);
		else {
			// Reusing the stored id makes update overwrite the existing row for this name.
			this.id = licApps.get(0).id;
			dao.update(this);
			return this;
		}
	}

	public Date getExpiryDate(){
		Encryptor encryptor;
		try {
			encryptor = getEncryptor();
			byte[] data = Base64.decode(appDate);
			byte[] decrypted = encryptor.decrypt(data);
			// Bytes are turned into text with the platform default charset.
			String datePart = new String(decrypted);

			try {
				// The date is the text before the first occurrence of appName: for a dd/MM/yy date
				// followed by the name, only the date part is parsed. If appName is absent,
				// indexOf gives -1 and substring throws, which falls through to the null return.
				datePart = datePart.substring(0, datePart.indexOf(appName));
				return FORMATTER.parse(datePart);
			} catch (Exception e) {
				// an unreadable date yields null
            }
		} catch (EncryptorException e) {
			// Decryption failures become unchecked exceptions, whereas a date that cannot be read
			// returns null.
			throw new RuntimeException(e);
		}		
		return null;
	}

	private Encryptor getEncryptor() {
		String[] disposableKeys = { "KEY_PART_0", "KEY_PART_1",
				"KEY_PART_2", "KEY_PART_3", "KEY_PART_4", "KEY_PART_5",
				"KEY_PART_6", "KEY_PART_7" };

		StringBuffer passphrase = new StringBuffer(35);
		// Only entries 3 and 6 form the passphrase, and only its first 8 encoded bytes become the
		// key.
		passphrase.append(disposableKeys[3]);
		passphrase.append(disposableKeys[6]);

		byte[] passphraseBytes = new byte[8];
		System.arraycopy(passphrase.toString().getBytes(), 0, passphraseBytes,
				0, 8);
		return new Encryptor(passphraseBytes);
	}

    public static enum Applications{
        JOBSCLIENT, TIMESHEETCLIENT, ORDERCLIENT,
        VANSTOCKCLIENT, TRACKING_CLIENT, PROJECTCLIENT, MW_EVALUATIONS
    }

}
