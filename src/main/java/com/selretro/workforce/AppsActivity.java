/*
 * Decides at start-up whether the app may be used and what the user sees. The terms screen returns
 * a result that is remembered in private preferences. loadUser brings the stored licence into App
 * and starts messaging, and showApps lists only licensed apps once a user is set. The acceptance
 * flag is checked in onCreate and checkApp, so a declined terms screen ends the activity and the
 * settings screen never opens before acceptance. Picking an app opens its first screen; only the
 * jobs app may go through a sign-on screen first.
 */
package com.selretro.workforce;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.workforce.entities.Configuration;
import com.selretro.workforce.entities.LicenseDetail;
import com.selretro.workforce.entities.LicensedApp;
import com.selretro.workforce.job.JobStageListActivity;
import com.selretro.workforce.job.SignOnHook;
import com.selretro.workforce.project.ProjectListActivity;
import com.selretro.workforce.req.ReqStatusListActivity;
import com.selretro.workforce.timesheet.TimesheetListActivity;
import com.selretro.workforce.vanstock.VanstockListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher and home screen. On the first start the terms are shown; a stored user who is
 * logged in (or logs in automatically) gets the list of licensed apps, each opening its first
 * screen; without a logged-in user the settings screen asks for one. "finish" in the intent
 * (logout) closes it.
 */
public class AppsActivity extends StdActivity {
    /**
     * Request code that ties the terms screen's result back to onActivityResult.
     */
    private static final int REQUEST_TERMS = 1;
    private static final String PREFS = "workforce";
    /**
     * Preference key that is set once the terms are accepted; onCreate and checkApp read it.
     */
    private static final String TERMS_ACCEPTED = "terms_accepted";

    private ListView mListApps;
    private TextView mTxtNoApps;
    /**
     * Makes checkApp open the settings screen at most once per instance of this activity, even if
     * no user is loaded when the screen comes back.
     */
    private boolean mAskedForUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A finish request (logout) ends the screen before any layout or terms check runs.
        if (getIntent().getBooleanExtra("finish", false)) {
            finish();
            return;
        }
        setContentView(R.layout.apps);
        setSubTitle(getString(R.string.app_name));
        removeBackButton();

        mTxtNoApps = (TextView) findViewById(R.id.txtNoApps);
        mListApps = (ListView) findViewById(R.id.listApps);
        mListApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openApp((LicensedApp.Applications) mListApps.getItemAtPosition(position));
            }
        });

        // Terms are shown on every start until accepted; the answer comes back through
        // REQUEST_TERMS.
        if (!getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(TERMS_ACCEPTED, false)) {
            startActivityForResult(new Intent(this, TermsActivity.class), REQUEST_TERMS);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles the logout intent when it reaches this screen while it is still running rather
        // than recreating it.
        if (intent.getBooleanExtra("finish", false)) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TERMS) {
            // Any other result, including backing out of the terms screen, closes the home screen,
            // so the app cannot be used without acceptance.
            if (resultCode == RESULT_OK) {
                SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
                editor.putBoolean(TERMS_ACCEPTED, true);
                // apply writes to disk in the background, but the in-memory value changes at once,
                // so the later read in checkApp sees it.
                editor.apply();
            } else {
                finish();
            }
        }
    }

    /**
     * The home screen itself loads the stored user and settings; a user who is not logged in is
     * sent to the settings screen once.
     */
    @Override
    protected void checkApp() {
        // All three must hold: no user could be loaded, this instance has not yet offered the
        // settings, and the terms are already accepted, so settings never open over the terms
        // screen.
        if (!loadUser(this) && !mAskedForUser
                && getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(TERMS_ACCEPTED, false)) {
            mAskedForUser = true;
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }

    /**
     * Loads the stored user and settings into App when the user is logged in, or logs in
     * automatically, and starts the messaging; false when there is no such user.
     */
    static boolean loadUser(StdActivity activity) {
        App app = (App) activity.getApplicationContext();
        LicenseDetail lic = LicenseDetail.getLicense(activity.getHelper());
        // Without a stored licence there is no user to load.
        if (lic == null) {
            return false;
        }
        // A user already set in App means loading and messaging were done earlier in this process,
        // so the method only reports success.
        if (app.mUser == null) {
            // When automatic login does not apply, a licence marked logged in has its settings
            // copied into App, and any other licence needs a manual login. When automatic login
            // applies, setConfiguration is not called here.
            if (!Configuration.shouldAutoLogin(activity.getHelper(), lic, app)) {
                if (!lic.loggedIn) {
                    return false;
                }
                lic.setConfiguration(app, activity.getHelper());
            }
            // Both login paths end here and start the messaging services.
            app.startMessaging();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so that a login or licence change made on another screen shows
        // at once.
        showApps();
    }

    @Override
    protected void showApps() {
        List<LicensedApp.Applications> apps = new ArrayList<LicensedApp.Applications>();
        // Without a signed-in user the list stays empty and the no-apps text is shown.
        if (((App) getApplicationContext()).mUser != null) {
            // Fixed display order; each app is kept only if the licence table marks it as
            // licensed.
            for (LicensedApp.Applications app : new LicensedApp.Applications[]{
                    LicensedApp.Applications.JOBSCLIENT, LicensedApp.Applications.TIMESHEETCLIENT,
                    LicensedApp.Applications.VANSTOCKCLIENT, LicensedApp.Applications.ORDERCLIENT,
                    LicensedApp.Applications.PROJECTCLIENT}) {
                if (LicensedApp.isApplicationLicensed(getHelper(), app)) {
                    apps.add(app);
                }
            }
        }
        mListApps.setAdapter(new ArrayAdapter<LicensedApp.Applications>(this,
                android.R.layout.simple_list_item_1, apps) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                // The stock adapter would show the enum's toString; the text is replaced with the
                // localised title.
                TextView v = (TextView) super.getView(position, convertView, parent);
                v.setText(getAppTitle(getItem(position)));
                return v;
            }
        });
        mTxtNoApps.setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private String getAppTitle(LicensedApp.Applications app) {
        switch (app) {
            case JOBSCLIENT:
                return getString(R.string.jobs);
            case TIMESHEETCLIENT:
                return getString(R.string.timesheets);
            case VANSTOCKCLIENT:
                return getString(R.string.vs_vanstock);
            case ORDERCLIENT:
                return getString(R.string.rq_req_status);
            // PROJECTCLIENT and any other value get the project title, which matches openApp's
            // default.
            default:
                return getString(R.string.pr_project_list);
        }
    }

    private void openApp(LicensedApp.Applications app) {
        Class<?> cls;
        switch (app) {
            case JOBSCLIENT:
                cls = JobStageListActivity.class;
                break;
            case TIMESHEETCLIENT:
                cls = TimesheetListActivity.class;
                break;
            case VANSTOCKCLIENT:
                cls = VanstockListActivity.class;
                break;
            case ORDERCLIENT:
                cls = ReqStatusListActivity.class;
                break;
            // The default covers PROJECTCLIENT, the only other value that showApps lists.
            default:
                cls = ProjectListActivity.class;
        }
        Intent intent = new Intent(this, cls);
        // Extra that carries the label for the way back home.
        intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.home));
        // Only the jobs app asks the sign-on hook. AppsActivity stands for "no sign-on screen",
        // both as the value for the other apps and when the hook returns it.
        Class<?> signOn = app == LicensedApp.Applications.JOBSCLIENT ? new SignOnHook(this).start() : AppsActivity.class;
        if (signOn != AppsActivity.class) {
            // the sign-on screen the hook picks, with the stage list beneath it for when it is done
            startActivities(new Intent[]{intent, new Intent(this, signOn)});
        } else {
            startActivity(intent);
        }
    }
}
