package com.selretro.workforce;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.selretro.workforce.entities.Configuration;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.LicenseDetail;

import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;

/** Shared test setup: a stored user and settings as the start leaves them, with no licence rows. */
public final class TestSupport {
    private TestSupport() {
    }

    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    public static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
    }

    /**
     * Stores user "eng1" with the given settings (key, value pairs; the gateway on this machine at
     * gatewayPort) and loads them into App, as the start does after a login.
     */
    public static LicenseDetail storeUser(int gatewayPort, String... settings) throws SQLException {
        DatabaseHelper helper = helper();
        LicenseDetail lic = new LicenseDetail();
        lic.user = "eng1";
        lic.passwd = "secret";
        lic.loggedIn = true;
        lic.createOrUpdate(helper);
        String[] base = {"gateway", "localhost", "port", String.valueOf(gatewayPort), "poll_time", "60",
                "workforce.use.tls", "false", "workforce.filesync.enabled", "false"};
        for (String[] kv : new String[][]{base, settings}) {
            for (int i = 0; i + 1 < kv.length; i += 2) {
                Configuration c = new Configuration();
                c.key = kv[i];
                c.value = kv[i + 1];
                c.licenseDetails = lic;
                c.createOrUpdate(helper);
            }
        }
        lic = LicenseDetail.getLicense(helper);
        lic.setConfiguration(app(), helper);
        return lic;
    }
}
