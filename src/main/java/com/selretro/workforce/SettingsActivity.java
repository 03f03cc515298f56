/*
 * Fills its fields from the stored LicenseDetail and from the Configuration rows named by KEYS,
 * "workforce.use.tls" and "auto_login". On Save it writes them all back under the license. save
 * first checks the required fields, then creates or updates the license, marks it logged in and
 * stores each setting. Only after those writes does it load the configuration into App and start
 * messaging. checkApp is overridden so that the screen opens with no user yet.
 */
package com.selretro.workforce;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.selretro.workforce.entities.Configuration;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.LicenseDetail;

import java.sql.SQLException;

/**
 * The user and the gateway settings (long press on the home icon). Saving stores them, logs the
 * user in, loads them into App and starts the messaging.
 */
public class SettingsActivity extends StdActivity {
    /**
     * KEYS and FIELDS are parallel arrays: KEYS[i] is loaded into and saved from the EditText
     * FIELDS[i], so both must keep the same length and order.
     */
    private static final String[] KEYS = {"gateway", "port", "poll_time"};
    private static final int[] FIELDS = {R.id.edtGateway, R.id.edtPort, R.id.edtPollTime};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        setBackButtonAndTitle(R.string.settings);

        DatabaseHelper helper = getHelper();
        LicenseDetail lic = LicenseDetail.getLicense(helper);
        if (lic != null) {
            ((EditText) findViewById(R.id.edtUser)).setText(lic.user);
        }
        for (int i = 0; i < KEYS.length; i++) {
            Configuration c = Configuration.findForProperty(helper, KEYS[i]);
            if (c != null) {
                ((EditText) findViewById(FIELDS[i])).setText(c.value);
            }
        }
        // The TLS flag is compared case-insensitively, while auto_login must be exactly "true".
        // save writes String.valueOf(boolean), which is lowercase, so both checks match what this
        // screen stores.
        Configuration tls = Configuration.findForProperty(helper, "workforce.use.tls");
        ((CheckBox) findViewById(R.id.chkTls)).setChecked(tls != null && tls.value.equalsIgnoreCase("true"));
        Configuration auto = Configuration.findForProperty(helper, "auto_login");
        ((CheckBox) findViewById(R.id.chkAutoLogin)).setChecked(auto != null && auto.value.equals("true"));

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /** Runs without a logged-in user: this is where one is entered. */
    @Override
    protected void checkApp() {
        AppsActivity.loadUser(this);
    }

    private String text(int id) {
        // The value is trimmed, so a field of only spaces counts as empty in the check in save.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void save() {
        String user = text(R.id.edtUser);
        // The password is not trimmed, so its spaces are kept and a password of only spaces passes
        // the empty check.
        String passwd = ((EditText) findViewById(R.id.edtPassword)).getText().toString();
        // poll_time is not required; an empty poll time is still saved, as an empty value.
        if (user.length() == 0 || passwd.length() == 0 || text(R.id.edtGateway).length() == 0
                || text(R.id.edtPort).length() == 0) {
            CustomToast.makeText(this, "Enter the user, password, gateway and port", Toast.LENGTH_LONG).show();
            return;
        }
        DatabaseHelper helper = getHelper();
        try {
            LicenseDetail lic = LicenseDetail.getLicense(helper);
            if (lic == null) {
                lic = new LicenseDetail();
            }
            lic.user = user;
            lic.passwd = passwd;
            // lic is replaced by the object that createOrUpdate returns, and the loggedIn flag and
            // all the settings below are attached to that object.
            lic = lic.createOrUpdate(helper);
            lic.loggedIn = true;
            lic.update(helper);
            for (int i = 0; i < KEYS.length; i++) {
                setting(helper, lic, KEYS[i], text(FIELDS[i]));
            }
            setting(helper, lic, "workforce.use.tls", String.valueOf(((CheckBox) findViewById(R.id.chkTls)).isChecked()));
            setting(helper, lic, "auto_login", String.valueOf(((CheckBox) findViewById(R.id.chkAutoLogin)).isChecked()));
        } catch (SQLException e) {
            // An SQL failure throws before App is updated or messaging starts, so the screen stays
            // open.
            throw new RuntimeException(e);
        }
        App app = (App) getApplicationContext();
        // The license is read back from the database instead of reusing lic, so App is configured
        // from the stored row.
        LicenseDetail.getLicense(helper).setConfiguration(app, helper);
        app.startMessaging();
        finish();
    }

    private void setting(DatabaseHelper helper, LicenseDetail lic, String key, String value) {
        // Each call builds a new Configuration for the key and value, tied to lic, and passes it
        // to createOrUpdate.
        Configuration c = new Configuration();
        c.key = key;
        c.value = value;
        c.licenseDetails = lic;
        c.createOrUpdate(helper);
    }
}
