/*
 * Wraps every subclass screen in a custom title bar with a home logo, a back button, a sub-action
 * image and a sliding side menu. onCreate inflates the bar layout into mRootView, and the
 * setContentView overrides then place each screen's view inside its mainView slot, so
 * super.onCreate must run before any content is set. onResume rebuilds the side menu and registers
 * a receiver for "Status Changed" broadcasts, which switch the home icon between its online and
 * network-lost images; onPause unregisters that receiver. Menu picks are routed through
 * onMenuOptionSelected, and the messaging helpers build outgoing messages, add them to the
 * application's outbound queue and start the scheduler.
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
 * mHomeImage, mMenuImage, mMenulistView and mMenuAdapter are only assigned when hasTitle returns
 * true, so code that uses them must allow for them being null in untitled subclasses.
 */
public abstract class WorkforceFragmentActivity extends SlidingFragmentActivity implements WorkforceContants, MenuSelector, AcivityHelper {

	public static final String TAG = "StdActivity";
	
	/**
	 * The inflated bar layout that setContentView installs as the real window content; every
	 * lookup of bar widgets goes through it.
	 */
	private LinearLayout mRootView;
	protected ImageView mHomeImage;
	
	protected ImageView mMenuImage;
	
	/**
	 * Looked up lazily on the first setSubTitle call and cached after that.
	 */
	private TextView mTxtTitle;
	
	/**
	 * A new receiver is created on each onResume and unregistered in the matching onPause, so only
	 * one is registered at a time.
	 */
	private WorkforceFragmentActivity.StatusChangeReceiver mReceiver;
	
	private ListView mMenulistView;
	protected MenuListAdapter mMenuAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRootView = (LinearLayout)mInflater.inflate(R.layout.custom_action_bar, null);
		// For untitled screens the title row is emptied, the main area is made transparent and an
		// empty View becomes the behind view, so the sliding menu has nothing to show.
		if (!hasTitle()) {
			((LinearLayout)mRootView.findViewById(R.id.titleView)).removeAllViews();
			LinearLayout mainView =(LinearLayout)mRootView.findViewById(R.id.mainView);
			mainView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			// set the behind view
			View v = new View(this);
			setBehindContentView(v);
		}
		else {
			mHomeImage = (ImageView) mRootView.findViewById(R.id.imgLogo);
			mHomeImage.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					home();
				}
			});
			// A long press on the logo opens SettingsActivity and consumes the event, so the
			// normal click to home does not also fire.
			mHomeImage.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Intent intent = new Intent(WorkforceFragmentActivity.this, SettingsActivity.class);
					startActivity(intent);
					return true;
				}
			});
			
			mMenuImage = (ImageView) mRootView.findViewById(R.id.imgMenu);
			mMenuImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The menu is rebuilt only when it is about to open, so sign-on state is
					// current; when it is already showing, toggle just closes it.
					if (!getSlidingMenu().isMenuShowing()) {
						mMenuAdapter.clear();
						buildMenu();
					}
					toggle();
				}
			});

			// set the behind view
			View view = mInflater.inflate(R.layout.menu_view, null);
			mMenulistView = (ListView)view.findViewById(R.id.listView1);
			mMenuAdapter = new MenuListAdapter(WorkforceFragmentActivity.this);
			mMenulistView.setAdapter(mMenuAdapter);
			// Items that carry their own action run it with the clicked row view; all others go to
			// onMenuOptionSelected, where subclasses can handle extra ids.
			mMenulistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
   				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					MenuData data = (MenuData) mMenulistView.getItemAtPosition(position);
					if (data.hasAction()) {
						data.getAction().onClick(view);
					}
					else {
						onMenuOptionSelected(data);
					}
				}
			});

			setBehindContentView(view);
		}
	}
		
	/**
	 * Each call replaces whatever was in mainView and re-attaches the whole bar layout at full
	 * width and height.
	 */
	@Override
	public void setContentView(View view) {
		LinearLayout mainView =(LinearLayout)mRootView.findViewById(R.id.mainView);
		mainView.removeAllViews();
		mainView.addView(view);
		super.setContentView(mRootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(int layout) {
		// Layout resources take the same path as views, so they also end up inside the bar.
		setContentView(getLayoutInflater().inflate(layout, null));
	}

	
	/**
	 * Positions refer to rows of the side menu list, not to the screen content.
	 */
	@Override
	public int getPositionForView(View view) {
		return mMenulistView.getPositionForView(view);
	}

	/**
	 * The text is upper-cased before display, so "Job list" appears as "JOB LIST"; the activity
	 * title is blanked even when the layout has no title text view.
	 */
	public void setSubTitle(CharSequence title) {
		if (mTxtTitle==null) {
			mTxtTitle = (TextView) mRootView.findViewById(R.id.txtMainTitle);
		}
		if (mTxtTitle!=null) {
			mTxtTitle.setText(title.toString().toUpperCase()); //$NON-NLS-1$
		}
		// empty out the standard action bar title
		setTitle(""); //$NON-NLS-1$
	}

	/**
	 * Searches the attached window rather than mRootView, so it finds the image only after
	 * setContentView has installed the bar.
	 */
	protected void removeSubAction() {
		ImageView subAction = (ImageView) findViewById(R.id.imgSubAction);
		if (subAction!=null) {
			subAction.setVisibility(View.GONE);
		}
	}

	/**
	 * The new view is added only when the sub-action image exists, and each call appends another
	 * view to actionView.
	 */
	protected void replaceSubAction(View view) {
		ImageView subAction = (ImageView) findViewById(R.id.imgSubAction);
		if (subAction!=null) {
			subAction.setVisibility(View.GONE);
			LinearLayout actionView = (LinearLayout)findViewById(R.id.actionView);
			if (actionView!=null) {
				actionView.addView(view);
			}
		}
	}
	
	protected void setSubActionAndImage(View.OnClickListener listener, int imageId) {
		ImageView subAction = (ImageView) mRootView.findViewById(R.id.imgSubAction);
		if (subAction!=null) {
			subAction.setImageResource(imageId);
			subAction.setOnClickListener(listener);
			subAction.setVisibility(View.VISIBLE);
		}
	}

	protected void setSubAction(View.OnClickListener listener) {
		ImageView subAction = (ImageView) mRootView.findViewById(R.id.imgSubAction);
		if (subAction!=null) {
			subAction.setOnClickListener(listener);
			subAction.setVisibility(View.VISIBLE);
		}
	}

	protected void setSubActionVisiblity(boolean visible) {
		ImageView subAction = (ImageView) mRootView.findViewById(R.id.imgSubAction);
		if (subAction!=null) {
			subAction.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	protected void setSubTitleVisiblity(boolean visible) {
		View subTitleView = mRootView.findViewById(R.id.subTitleView);
		if (subTitleView!=null) {
			subTitleView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * checkApp runs first, so a missing user sends the app to AppsActivity before the menu is
	 * built.
	 */
	@Override
	public void onResume() {
		checkApp();
		IntentFilter intentFilter = new IntentFilter("Status Changed");
		mReceiver = new StatusChangeReceiver();
		// Android 13 and later require an explicit export flag for receivers registered at
		// runtime; this one is registered as exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
		else
			registerReceiver(mReceiver, intentFilter);
		
		// A menu left open is closed without animation on return. Otherwise the list is cleared
		// and rebuilt.
		if (getSlidingMenu().isMenuShowing()) {
			getSlidingMenu().toggle(false);	
		}
		else {
			if (mMenuAdapter != null) {
				mMenuAdapter.clear();
			}
			buildMenu();
		}
		
		super.onResume();	
	}

	/**
	 * With FLAG_ACTIVITY_CLEAR_TOP, an AppsActivity already in the task is brought forward and the
	 * activities above it are finished.
	 */
	protected void home() {
		Intent intent = new Intent(WorkforceFragmentActivity.this, AppsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}
	
	protected void setBackButtonAndTitle(String title) {
		setSubTitle(title);
		setBack();
	}

	/**
	 * setBack still runs when the resource yields no title.
	 */
	protected void setBackButtonAndTitle(int titleId) {
		String title = getString(titleId);
		if (title!=null) {
			setSubTitle(title);
		}
		setBack();
	}

	/**
	 * The label defaults to "Back" unless the launching intent carries the BACK_LABEL extra; each
	 * call adds another listener to the back view that calls onBackPressed.
	 */
	private void setBack() {
		String backLabel = "Back"; //$NON-NLS-1$
		
		Bundle extras = getIntent().getExtras();
		if (extras!=null)
			backLabel = extras.getString("com.selretro.workforce.intent.extra.BACK_LABEL", backLabel); //$NON-NLS-1$

		BackView backView = (BackView) mRootView.findViewById(R.id.backView);
		if (backView!=null) {
			backView.addOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				}
			}, backLabel);
		}
	}
		
	protected void removeBackButton() {
		BackView backView = (BackView) mRootView.findViewById(R.id.backView);
		if (backView!=null) {
			backView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * When the application object holds no user, configuration is reloaded from the stored
	 * license, the creation time is stamped and AppsActivity is brought to the front.
	 */
	protected void checkApp() {
		App app = (App) getApplicationContext();
		if (app.mUser==null){
			LicenseDetail.getLicense(getHelper()).setConfiguration(app, getHelper());
			app.mCreationTime = System.currentTimeMillis();
			Intent intent = new Intent(WorkforceFragmentActivity.this, AppsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
		
	@Override
	public void onPause() {
		unregisterReceiver(mReceiver);
		super.onPause();
	}

	/**
	 * Shows a cancelable, indeterminate progress dialog, dismisses it when the task ends, and
	 * shows the processor's message in a long toast only when a result comes back.
	 */
	class UpdateUserTask extends AsyncTask<String, Integer, CredentialProcessor> {
		private ProgressDialog mPd;
        @Override
        protected void onPreExecute() {

        	mPd = ProgressDialog.show(WorkforceFragmentActivity.this, "Updating..", "User Credentials", true, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        protected CredentialProcessor doInBackground(String...strings) {
        	return null;
        }
		@Override
        protected void onPostExecute(CredentialProcessor cp) {
			mPd.dismiss();
			if (cp != null) {
				CustomToast.makeText(WorkforceFragmentActivity.this, cp.message, Toast.LENGTH_LONG).show();
			}
		}
		
	}

	/**
	 * Codes 1 and 2 count as online; any other code, including a missing key that getInt reads as
	 * 0, shows the network-lost image. Nothing changes on untitled screens.
	 */
	protected void statusMessage(Intent intent) {
		Bundle b = intent.getExtras();
		int code = b.getInt("code"); //$NON-NLS-1$
		boolean online = false;
		switch (code) {
		case 1:
		case 2:
			online = true;
			break;
		}
		if (mHomeImage!=null) {
			mHomeImage.setImageResource(online ? R.drawable.home_button : R.drawable.network_lost);
		}
	}

	/**
	 * Broadcasts without extras are ignored, so statusMessage always receives a bundle.
	 */
	public class StatusChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			if (b==null)return;
			statusMessage(intent);
		}
	}

	/**
	 * Each message gets the application's next message id, the current user as sender and a fixed
	 * sender domain; the caller sets the type and body.
	 */
	public Message createMessage(ToUser to, ToDestination destination) {
		App app = (App) getApplicationContext();
		MessageImpl message = new MessageImpl();
		message.setMessageID(app.getNextMessageId());
		message.setSender(app.mUser);
		message.setSenderDomain("jobsclient");
		message.setRecipient(to);
		message.setDestination(destination);
		return message;
	}
	
	/**
	 * Starts the scheduler without queuing anything new.
	 */
	protected void checkForMessages() {
		Scheduler.startMessagingOnce(this);
	}
	
	/**
	 * Only queues the message; unlike sendMessages it does not start the scheduler, so the message
	 * waits until something else starts it.
	 */
	public void addToMessageQueue(Message message) throws MessagingException {
		App app = (App)getApplicationContext();
		MessageStore.addMessage(getHelper(), app.getOutmq(), message, getApplicationContext());
	}

	public void sendMessage(Message message) throws MessagingException {
		List<Message> list = new ArrayList<Message>();
		list.add(message);
		sendMessages(list);
	}
	
	/**
	 * All messages are queued first and then the scheduler is started once; if addMessage throws
	 * partway through, the earlier messages stay queued and the scheduler is not started.
	 */
	public void sendMessages(List<Message> list) throws MessagingException {
		App app = (App)getApplicationContext();
		for (Message message : list) {
			MessageStore.addMessage(getHelper(), app.getOutmq(), message, getApplicationContext());
		}
		Scheduler.startMessagingOnce(this);
	}
	
    /**
     * Returns true when at least one activity resolves the intent. The debug flag is added to the
     * caller's own intent, so it stays set if that intent is started later.
     */
    protected boolean isIntentAvailable(Context context, Intent intent) {
    	PackageManager packageManager = context.getPackageManager();
    	intent.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
    	List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
    	return list.size() > 0;
    }

	/**
	 * Sends a JOB_REQUEST whose body is the string "1" to the server's jobs service; a
	 * MessagingException is rethrown as an unchecked RuntimeException.
	 */
	protected void sendJobRequest(){

		Message message;
		try {
			message = createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
			message.setType("JOB_REQUEST");
			message.writeUTF("1"); //$NON-NLS-1$
			sendMessage(message);
		} catch (MessagingException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Subclasses that return false get a bare layout with no logo, menu button or side menu.
	 */
	protected boolean hasTitle() {
		return true;
	}
	
	/**
	 * Appends the system menu items to the adapter's current list. The sign-on and sign-off items
	 * are kept only when the jobs client is licensed, and then only the one that matches the
	 * stored state.
	 */
	protected void buildMenu() {
		if (!hasTitle())return;
		List<MenuData> menu = MenuBuilder.inflate(this, R.menu.system_menu);
		List<MenuData> adapterList = mMenuAdapter.getCurrentMenuList();
		for (int i=0; i<menu.size(); i++) {
			MenuData data  = menu.get(i);
			if (data.id==R.id.itemSignOn || data.id==R.id.itemSignOff) {
				if (LicensedApp.isApplicationLicensed(getHelper(), LicensedApp.Applications.JOBSCLIENT)) {
					Configuration conf = Configuration.findForProperty(getHelper(), "causeway.signed_on");
					// A missing entry is created with "810" and saved, so on the first build
					// signedOn is false, Sign On is kept and Sign Off is skipped.
					if (conf==null) {
						LicenseDetail license = LicenseDetail.getLicense(getHelper());
						conf = new Configuration();
						conf.key = "causeway.signed_on";
						conf.licenseDetails = license;
						conf.value = "810";
						conf.createOrUpdate(getHelper());
					}
					// Only the exact value "800" counts as signed on; with "800" the Sign On item
					// is skipped and Sign Off is shown.
					boolean signedOn = (conf.value.equals("800"));
					if (data.id==R.id.itemSignOn && signedOn)continue;
					if (data.id==R.id.itemSignOff && !signedOn)continue;
					
				}
				else continue;
			}
			adapterList.add(data);
		}
		mMenuAdapter.setCurrentMenuList(adapterList);
	}

	
	/**
	 * Public entry point that forwards to the overridable handler.
	 */
	public void menuOptionSelected(MenuData data) {
		onMenuOptionSelected(data);
	}
	/**
	 * Every branch except log-out closes the sliding menu after acting. Unmatched ids are ignored,
	 * so subclasses can override this method and fall back to super.
	 */
	protected void onMenuOptionSelected(MenuData data) {
		if (data.id== R.id.itemCheckGateway) {
				sendJobRequest();
				getSlidingMenu().toggle();
		}
		else if (data.id== R.id.itemUpdateLicense) {
			new UpdateUserTask().execute();
			getSlidingMenu().toggle();
		}
		else if (data.id==R.id.itemCheckCodes) {
			StaticCodeRequestor requestor = new StaticCodeRequestor();
			requestor.checkCodes(WorkforceFragmentActivity.this);
			getSlidingMenu().toggle();
		}
		else if (data.id==R.id.itemSignOn) {
			SignOnOffUtils util = new SignOnOffUtils(WorkforceFragmentActivity.this);
			util.signOn();
			getSlidingMenu().toggle();
		}
		else if (data.id==R.id.itemSignOff) {
			SignOnOffUtils util = new SignOnOffUtils(WorkforceFragmentActivity.this);
			util.signOff();
			getSlidingMenu().toggle();
		}
		else if (data.id==R.id.itemSendLogFile) {
			// OK opens SendLogActivity with a mailto data extra, a subject and a time format
			// extra; the menu closes while the dialog stays open.
			CustomDialog alert = new CustomDialog(this);
			alert.setTitle(getString(R.string.app_name))
		    .setMessage(
			"Log Collector.\n"+
			"It will collect the device log and send it to <support email>.\n"+
			"You will have an opportunity to review and modify the data being sent.")
		    .setPositiveButton("OK", //$NON-NLS-1$
		    		new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) { 
		                Intent emailIntent = new Intent(WorkforceFragmentActivity.this, SendLogActivity.class);
		                emailIntent.putExtra("com.xtralogic.logcollector.intent.extra.DATA", Uri.parse("mailto:")); //$NON-NLS-1$
		                emailIntent.putExtra(Intent.EXTRA_SUBJECT,"Application failure report"); //$NON-NLS-1$
		                emailIntent.putExtra("com.xtralogic.logcollector.intent.extra.FORMAT", "time"); //$NON-NLS-1$
		                WorkforceFragmentActivity.this.startActivity(emailIntent);
		            } 
		        })
		    .setNegativeButton("Cancel", null) //$NON-NLS-1$
		    .show();
			getSlidingMenu().toggle();
		}
		else if (data.id==R.id.itemLogOut) {
			LicenseDetail.logOut(getHelper());
			Intent intent = new Intent(WorkforceFragmentActivity.this, AppsActivity.class);
			intent.putExtra("finish", true); //$NON-NLS-1$
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Hides the soft keyboard from whichever view has focus before the activity closes.
	 */
	public void finish() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        super.finish();	
    }
	 
    /**
     * Reads the version code of this app's own package; NameNotFoundException is passed on to the
     * caller.
     */
    @Override
	public Integer getVersionCode() throws PackageManager.NameNotFoundException {
		PackageManager mgr = getPackageManager();
		PackageInfo info = mgr.getPackageInfo(getPackageName(), 0);
		return info.versionCode;
	}


}
