/*
 * Base for the app's screens that wraps each subclass's content inside an inflated bar layout with
 * home, menu and sub-action controls, and hangs a sliding side menu behind it. onCreate builds the
 * root view and menu list, setContentView then places the subclass view into the bar layout's main
 * area, and onResume rebuilds the menu from licence, sign-on and property state each time the
 * screen returns. Menu choices flow to onMenuOptionSelected, which sends server messages, runs
 * background credential updates, signs on or off, logs out or hands off to another app. Outgoing
 * messages are built with createMessage and stored in the app's outgoing queue before the
 * messaging scheduler is started. A broadcast receiver, registered from onResume to onPause, swaps
 * the home icon to show connection status.
 */
package com.selretro.workforce;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.entities.Configuration;
import com.selretro.workforce.entities.LicenseDetail;
import com.selretro.workforce.entities.LicensedApp;
import com.selretro.workforce.entities.job.staticcodes.StaticCodeRequestor;
import com.selretro.workforce.job.SignOnOffUtils;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.MessageImpl;
import com.selretro.workforce.messaging.MessageStore;
import com.selretro.workforce.messaging.MessagingException;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;
import com.selretro.workforce.messaging.scheduling.Scheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * All Activities should inherit from this class instead of Activity.  It provides a standard
 * navigation bar and menu.
 *
 */
public abstract class StdActivity extends SlidingActivity implements WorkforceContants, MenuSelector, AcivityHelper {
    public static final String TAG = "StdActivity";
    private View mRootView; //root view of the activity with the nav bar etc
    /**
     * Stays null when hasTitle returns false, since only the titled branch of onCreate creates it;
     * onResume guards for that and buildMenu returns before touching it.
     */
    protected MenuListAdapter mMenuAdapter;
    private ListView mMenulistView;
    private TextView mTxtTitle;
    /**
     * Set to a new instance on each onResume and back to null in onPause, pairing each
     * registration with one unregister call.
     */
    private StatusChangeReceiver mReceiver;
    protected ImageView mHomeImage;
    protected ImageView mMenuImage;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the content view for the app
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent so it can later be handed whole to super.setContentView; the
        // subclass layout only ever goes into its mainView area.
        mRootView = inflater.inflate(R.layout.custom_action_bar, null);

        if (!hasTitle()) {//if the activity does not have a title view remove it and set the menu to a transparent View.
        	((LinearLayout) mRootView.findViewById(R.id.titleView)).removeAllViews();
        	((LinearLayout) mRootView.findViewById(R.id.mainView)).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        	// With no title the sliding menu gets an empty view behind it, and the menu list and
        	// adapter are never created.
        	setBehindContentView(new View(this));
        }
        else {
            mHomeImage = (ImageView) mRootView.findViewById(R.id.imgLogo);
            mHomeImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    home();
                }
            });

            //long press on home icon opens settings
            mHomeImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent i = new Intent(StdActivity.this, SettingsActivity.class);
                    startActivity(i);
                    return true;
                }
            });

            mMenuImage = (ImageView) mRootView.findViewById(R.id.imgMenu);
            mMenuImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The menu is rebuilt only when it is about to open; closing it leaves the
                    // list as it is.
                    if (!getSlidingMenu().isMenuShowing()) {
                        mMenuAdapter.clear(); //clear menu whenever displayed in case it was set programmatically
                        buildMenu();
                    }
                    toggle();//do animation and show menu
                }
            });

            // This view becomes the sliding menu's behind content once its list and click handling
            // are wired.
            final View menuView = inflater.inflate(R.layout.menu_view, null);

            mMenulistView = (ListView) menuView.findViewById(R.id.listView1);
            mMenulistView.setAdapter(mMenuAdapter = new MenuListAdapter(this));
            mMenulistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    MenuData md = (MenuData) mMenulistView.getItemAtPosition(position);
                    if (md.hasAction())
                        md.getAction().onClick(view); //if MenuData has an Action then don't call the activity menu selector.
                    else
                        StdActivity.this.onMenuOptionSelected(md);
                }
            });

            setBehindContentView(menuView);
        }
    }

    /**
     * Swaps the form view inside mainView without calling super.setContentView, so it relies on
     * setContentView having already attached mRootView.
     */
    protected void setViewForForm(View v) {
        LinearLayout l = (LinearLayout) mRootView.findViewById(R.id.mainView);
        l.removeAllViews();
        l.addView(v);
    }

    @Override
    public void setContentView(View view) {
        // Every content view, including inflated layout ids, is placed inside mainView, and
        // mRootView becomes the activity's real content, filling the window.
        LinearLayout l = (LinearLayout) mRootView.findViewById(R.id.mainView);
        l.removeAllViews();
        l.addView(view);

        super.setContentView(mRootView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflates without a parent and routes through the View overload so resource layouts get
        // the same wrapping.
        final LayoutInflater inflater = this.getLayoutInflater();
        View v = inflater.inflate(layoutResID, null);
        setContentView(v);
    }

    /**
     * If this Activity intends to have its menu handled by the rest of the App then return true otherwise false.
     */
    protected boolean hasTitle(){
        // Subclasses override this to return false to drop the title bar and sliding menu;
        // onCreate, buildMenu and onResume all consult it.
        return true;
    }

    @Override
    public int getPositionForView(View view){
        return mMenulistView.getPositionForView(view);
    }

    protected void setSubTitle(CharSequence text) {
        // Looks up the title text view once and caches it; the text is shown upper-cased, so
        // "Jobs" appears as "JOBS".
        if (mTxtTitle == null)
            mTxtTitle = (TextView) mRootView.findViewById(R.id.txtMainTitle);

        if (mTxtTitle != null)
            mTxtTitle.setText(text.toString().toUpperCase());

        setTitle(""); // as we are using a custom title then leave the system one
        // blank
    }

    protected void removeSubAction() {
        // Looks up through the activity window rather than mRootView, so it only finds the image
        // after setContentView has attached the root.
        ImageView actionImage = (ImageView) findViewById(R.id.imgSubAction);
        if (actionImage != null)
            actionImage.setVisibility(View.GONE);
    }

    protected void replaceSubAction(View subAction){
        // Hides the built-in sub-action image and appends the given view to actionView; nothing is
        // added if the image is absent, and repeat calls append further views without removing
        // earlier ones.
        ImageView actionImage = (ImageView) findViewById(R.id.imgSubAction);
        if (actionImage != null){
            actionImage.setVisibility(View.GONE);
            LinearLayout actionView = (LinearLayout) findViewById(R.id.actionView);
            if (actionView != null){
                actionView.addView(subAction);
            }
        }
    }

    protected void setSubActionAndImage(View.OnClickListener onClickListener, int imageId) {
        // Sets icon, handler and visibility together; a layout without imgSubAction makes this and
        // the setters below no-ops.
        ImageView actionImage = (ImageView) mRootView.findViewById(R.id.imgSubAction);
        if (actionImage != null) {
            actionImage.setImageResource(imageId);
            actionImage.setOnClickListener(onClickListener);
            actionImage.setVisibility(View.VISIBLE);
        }
    }

    protected void setSubAction(View.OnClickListener onClickListener) {
        ImageView actionImage = (ImageView) mRootView.findViewById(R.id.imgSubAction);
        if (actionImage != null) {
            actionImage.setOnClickListener(onClickListener);
            actionImage.setVisibility(View.VISIBLE);
        }
    }

    protected void setSubActionVisiblity(boolean isVisible) {
        ImageView actionImage = (ImageView) mRootView.findViewById(R.id.imgSubAction);
        if (actionImage != null) {
            actionImage.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    protected void setSubTitleVisiblity(boolean isVisible) {
        View subTitle = mRootView.findViewById(R.id.subTitleView);
        if (subTitle != null) {
            subTitle.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume() {
        // checkApp runs first, starting the redirect to the app list when no user is held; the
        // rest of onResume still runs afterwards.
        checkApp();
        // Listens for the "Status Changed" action; newer platforms take the export flag explicitly
        // when a receiver is registered at runtime.
        IntentFilter filter = new IntentFilter("Status Changed");
        mReceiver = new StatusChangeReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }

        // If the menu was left open, it is closed without rebuilding. Otherwise it is cleared and
        // rebuilt so that sign-on state and licences are current.
        if (getSlidingMenu().isMenuShowing())
            getSlidingMenu().toggle(false);
        else {
            if (mMenuAdapter != null)
                mMenuAdapter.clear();
            buildMenu();
        }

        super.onResume();
    }

    protected void home() {
        Intent i = new Intent(this, AppsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); // this
        // should
        // prevent
        // the
        // it from recreating
        // multiple instances of
        // this activity
        startActivity(i);
    }

    protected void setBackButtonAndTitle(String title) {
        setSubTitle(title);
        setBack();
    }

    /**
     * Resolves the string resource and sets it as subtitle before wiring the back control.
     */
    protected void setBackButtonAndTitle(int titleResId) {
        final String title = getString(titleResId);
        if (title != null) {
            setSubTitle(title);
        }

        setBack();
    }

    private void setBack() {
        // The back label comes from the launching intent's BACK_LABEL extra; it falls back to
        // "Back" when there are no extras or the key is missing.
        Bundle savedInstanceState = getIntent().getExtras();
        String backLabel = savedInstanceState != null ? savedInstanceState
                .getString("com.selretro.workforce.intent.extra.BACK_LABEL", "Back") : "Back";
        // BackView is optional in the layout; without it no back handler is attached. The click
        // delegates to onBackPressed so any subclass back handling applies.
        BackView backView = (BackView) mRootView.findViewById(R.id.backView);
        if (backView != null) {
            backView.addOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            }, backLabel);
        }
    }

    protected void removeBackButton() {
        BackView backView = (BackView) mRootView.findViewById(R.id.backView);
        if (backView != null) {
            backView.setVisibility(View.GONE);
        }
    }

    protected void checkApp() {
        // A missing user on the application object triggers loading the stored licence into the
        // app configuration, resetting mCreationTime and sending the user to AppsActivity with
        // everything above it cleared.
        App a = (App) getApplicationContext();
        if (a.mUser == null) {
            LicenseDetail lic = LicenseDetail.getLicense(getHelper());
            lic.setConfiguration(a, getHelper());
            a.mCreationTime = System.currentTimeMillis();
            Intent intent = new Intent(this, AppsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        // Unregister failures are logged rather than thrown, and the field is nulled so a later
        // pause does not try again.
        if (mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            mReceiver = null;
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public class StatusChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without extras are dropped because statusMessage reads the code from the
            // extras.
            if (intent.getExtras() == null) {
                return;
            }

            statusMessage(intent);

        }

    }

    protected void statusMessage(Intent intent) {
        int code = intent.getExtras().getInt("code");
        // Only codes 1 and 2 count as connected: code 3 gives the network-lost icon, and an intent
        // lacking the "code" key reads as 0 from getInt and also shows network-lost.
        boolean isConnected = (code == 1 || code == 2);
        // Screens without a title have no home image, so the status is ignored there.
        if (mHomeImage != null) {
            int drawable = R.drawable.home_button;
            if (!isConnected) {
                drawable = R.drawable.network_lost;
            }

            mHomeImage.setImageResource(drawable);
        }
    }

    @Override
    public Message createMessage(ToUser recipient, ToDestination destination) {
        App a = (App) getApplicationContext();
        // Each message gets the next id from the application object, the current user as sender
        // and the fixed "jobsclient" sender domain; the caller then sets the type and payload.
        MessageImpl m = new MessageImpl();
        m.setMessageID(a.getNextMessageId());// next unique id
        m.setSender(a.mUser);
        m.setSenderDomain("jobsclient");
        m.setRecipient(recipient);
        m.setDestination(destination);

        return m;
    }

    public void addToMessageQueue(Message msg) throws MessagingException {
        // Unlike sendMessages, this only stores the message and does not start the messaging
        // scheduler.
        App a = (App) getApplicationContext();
        MessageStore.addMessage(getHelper(), a.getOutmq(),
                msg, getApplicationContext());

    }

    @Override
    public void sendMessage(Message msg) throws MessagingException {
        // Wraps the single message in a list so it follows the same store-then-schedule path.
        List<Message> l = new ArrayList<Message>();
        l.add(msg);
        sendMessages(l);
    }

    @Override
    public void sendMessages(List<Message> msgList) throws MessagingException {
        App a = (App) getApplicationContext();
        // All messages are stored first and the scheduler is started once after the loop; if a
        // store throws MessagingException the remaining messages are not stored and the scheduler
        // is not started.
        for (Message msg : msgList) {
            MessageStore.addMessage(getHelper(), a.getOutmq(), msg, getApplicationContext());
        }

        Scheduler.startMessagingOnce(this);
    }

    protected void sendJobRequest() {
        try {

            Message m;
            // A JOBSCLIENT licence sends a JOB_REQUEST to the jobs service; otherwise a MSG_CHECK
            // goes to the project service when PROJECTCLIENT is licensed and to the requests
            // service when neither is. Both payloads start with the string version "1".
            if (LicensedApp.isApplicationLicensed(getHelper(), LicensedApp.Applications.JOBSCLIENT)) {
                m = createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
                m.setType("JOB_REQUEST");
                m.writeUTF("1"); // version
            }
            else {
                if(LicensedApp.isApplicationLicensed(getHelper(), LicensedApp.Applications.PROJECTCLIENT))
                    m = createMessage(ToUser.SERVER, ToDestination.PROJECT_SERVICE);
                else
                    m = createMessage(ToUser.SERVER, ToDestination.REQS_SERVICE);
                m.setType("MSG_CHECK");
                m.writeUTF("1"); // version

            }

            sendMessage(m);
        } catch (MessagingException e) {
            // Messaging failures surface as unchecked exceptions to the menu handler that calls
            // this.
            throw new RuntimeException(e);
        }
    }

    protected boolean isIntentAvailable(Context context, Intent intent) {
        // Adds the debug resolution-logging flag to the caller's intent object itself, then
        // reports whether any activity can handle it.
        final PackageManager packageManager = context.getPackageManager();

        intent.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        return list.size() > 0;
    }

    /**
     * Refreshes the user's credentials off the UI thread behind a progress dialog, then shows the
     * processor's message and calls showApps.
     */
    class UpdateUserTask extends AsyncTask<String, Integer, CredentialProcessor> {
        private ProgressDialog mPd;

        @Override
        protected CredentialProcessor doInBackground(String... params) {
            CredentialProcessor p = new CredentialProcessor(StdActivity.this);
            p.updateUser();
            return p;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate and cancelable by the user; onPostExecute dismisses it when the update
            // finishes.
            mPd = ProgressDialog.show(StdActivity.this, "Updating..", "User Credentials", true,
                    true);
        }

        @Override
        protected void onPostExecute(CredentialProcessor result) {
            mPd.dismiss();
            CustomToast.makeText(StdActivity.this, result.message, Toast.LENGTH_LONG).show();
            // showApps does nothing here, so subclasses override it to refresh after credentials
            // change.
            showApps();
        }
    }

    /**
     * Hook called after a credential update; does nothing unless a subclass overrides it.
     */
    protected void showApps() {
    }

    protected void buildMenu() {
        // Screens without a title have no adapter, so there is nothing to build.
        if(!hasTitle())
            return;

        App a = (App) getApplicationContext();

        // Starts from every item in the system menu resource and keeps only those that pass the
        // checks below.
        List<MenuData> menuItems = MenuBuilder.inflate(this, R.menu.system_menu);

        // Items are appended to the adapter's own current list, which the menu button and
        // onResume clear before each build.
        List<MenuData> filtered = mMenuAdapter.getCurrentMenuList();

        for (int i = 0; i < menuItems.size(); i ++) {
            MenuData md = menuItems.get(i);

            // Sign-on and sign-off show only with a JOBSCLIENT licence, and only one at a time: a
            // stored value of "800" keeps Sign Off and drops Sign On, while any other value, such
            // as the "810" written below, keeps Sign On and drops Sign Off.
            if (md.id == R.id.itemSignOn || md.id == R.id.itemSignOff) {
                if (!LicensedApp.isApplicationLicensed(getHelper(), LicensedApp.Applications.JOBSCLIENT)) {
                    continue;
                }

                Configuration config = Configuration.findForProperty(getHelper(), "causeway.signed_on");

                // if there is no signed on/off config then update it with a signedoff indicator.
                if (config == null) {
                    LicenseDetail ld = LicenseDetail.getLicense(getHelper());

                    // The new record is tied to the current licence and saved, so later builds
                    // find it instead of creating another.
                    config = new Configuration();
                    config.key = "causeway.signed_on";
                    config.licenseDetails = ld;
                    config.value = "810";
                    config.createOrUpdate(getHelper());
                }

                boolean isSignedOn = config.value.equals("800");

                if ((md.id == R.id.itemSignOn && isSignedOn) ||
                        (md.id == R.id.itemSignOff && !isSignedOn))
                    continue;
            }
            else if (md.id == R.id.itemLocalDocs){
                // Local Docs appears only when the workforce.filesync.enabled property equals
                // "true" in any letter case.
                if (!a.getProperty("workforce.filesync.enabled").equalsIgnoreCase("true")){
                    continue;
                }
            }

            filtered.add(md);
        }
        // Hands the same list back to the adapter after it has been filled.
        mMenuAdapter.setCurrentMenuList(filtered);
    }

    @Override
    public void menuOptionSelected(MenuData menuData) {
        // Lets callers holding the MenuSelector interface route into the same handler as menu
        // clicks.
        onMenuOptionSelected(menuData);
    }


    protected void onMenuOptionSelected(MenuData md) {
        // Each action closes the sliding menu after starting, except logout, which finishes the
        // activity, and Local Docs, which leaves the menu open.
        if (md.id == R.id.itemCheckGateway) {
            sendJobRequest();
            getSlidingMenu().toggle();
        } else if (md.id == R.id.itemUpdateLicense) {
            UpdateUserTask task = new UpdateUserTask();
            task.execute();
            getSlidingMenu().toggle();
        } else if (md.id == R.id.itemCheckCodes) {
            StaticCodeRequestor request = new StaticCodeRequestor();
            request.checkCodes(this);
            getSlidingMenu().toggle();
        } else if (md.id == R.id.itemSignOn) {
            SignOnOffUtils utils = new SignOnOffUtils(this);
            utils.signOn();
            getSlidingMenu().toggle();
        } else if (md.id == R.id.itemSignOff) {
            SignOnOffUtils utils = new SignOnOffUtils(this);
            utils.signOff();
            getSlidingMenu().toggle();
        } else if (md.id == R.id.itemSendLogFile) {
            // Confirms before launching SendLogActivity; the extras ask for time-formatted log
            // lines from three tags at verbose level, addressed through an empty mailto URI.
            CustomDialog dlg = new CustomDialog(this);

            dlg.setTitle(getString(R.string.app_name))
                    .setMessage(
                            "Log Collector.\nIt will collect the device log and send it to <support email>.\nYou will have an opportunity to review and modify the data being sent.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Intent intent = new Intent(StdActivity.this,
                                    SendLogActivity.class);
                            intent.putExtra(
                                    "com.xtralogic.logcollector.intent.extra.DATA",
                                    Uri.parse("mailto:"));
                            intent.putExtra(Intent.EXTRA_SUBJECT,
                                    "Application failure report");
                            intent.putExtra("com.xtralogic.logcollector.intent.extra.FORMAT",
                                    "time");
                            intent.putExtra(
                                    "com.xtralogic.logcollector.intent.extra.FILTER_SPECS",
                                    new String[] {
                                            "MessageConnection:V",
                                            "InlineJobMessageHandler:V",
                                            "InlineRecallJobMessageHandler:V"
                                    });

                            startActivity(intent);
                        }
                    }).setNegativeButton("Cancel", null).show();
            // The menu is closed straight away, while the dialog is still showing.
            getSlidingMenu().toggle();
        } else if (md.id == R.id.itemLogOut) {
            logout();
        } else if (md.id == R.id.itemLocalDocs){
            // Hand-off goes only to the companion package when it is installed, as an explicit
            // broadcast carrying the user and the gateway and port properties; otherwise the user
            // is offered its market listing.
            if (getPackageManager().getLaunchIntentForPackage("com.selretro.filesync") != null) {
                App a = (App)getApplicationContext();
                Intent intent = new Intent("com.selretro.filesync.broadcast.LOGIN");
                intent.setPackage("com.selretro.filesync");
                intent.putExtra("com.selretro.filesync.intent.extra.USER", a.mUser);
                intent.putExtra("com.selretro.filesync.intent.extra.GATEWAY",a.getProperty("gateway"));
                intent.putExtra("com.selretro.filesync.intent.extra.PORT",a.getProperty("port"));

                sendBroadcast(intent);
            }
            else{
                new CustomDialog(this).setTitle("Missing App")
                        .setMessageKeepCase("Download FileSync from Google Play?")
                        .setPositiveButtonKeepText("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse("market://details?id=com.selretro.filesync"));
                                startActivity(i);
                            }
                        })
                        .setNegativeButtonKeepText("No", new DialogInterface.OnClickListener() {
                            // Declining simply dismisses the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Sends a sign-off only when JOBSCLIENT is licensed and the stored sign-on status is "800".
     */
    private void checkSignOut() {
        //if signed on then sign off
        if (LicensedApp.isApplicationLicensed(getHelper(), LicensedApp.Applications.JOBSCLIENT)) {
            Configuration config = Configuration.checkSignOnStatus(getHelper());
            if (config.value.equals("800")) {// 800 is signed on
                SignOnOffUtils utils = new SignOnOffUtils(this);
                utils.signOff();
            }
        }
    }

    private void logout() {
        // Sign-off runs before the licence logout, then AppsActivity is brought to the top with
        // the "finish" extra set and this activity closes.
        checkSignOut();

        LicenseDetail.logOut(getHelper());
        Intent intent = new Intent(this, AppsActivity.class);
        intent.putExtra("finish", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void finish() {
        // try to hide keyboard
        View focus = getCurrentFocus();
        // Hides the soft keyboard from the focused view's window before the activity goes away;
        // with no focused view there is nothing to hide.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        super.finish();
    }

    @Override
    public Integer getVersionCode() throws PackageManager.NameNotFoundException {
        PackageInfo pi;
            // Reads this app's own versionCode; a NameNotFoundException from the package lookup
            // passes to the caller.
            pi = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            return pi.versionCode;
    }
}
