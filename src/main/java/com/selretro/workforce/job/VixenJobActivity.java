/*
 * Shows one job's details, loaded from the database by the id in the launching intent. onCreate
 * loads the job once, binds the views and wires the work-schedules and camera buttons. refresh
 * reloads the job by the stored id, fills every field, shows or hides the PPM-only and non-PPM
 * views and the spend block, and may raise a one-time spend-limit dialog before handing on to the
 * parent refresh. A receiver for "Data Update" broadcasts is registered only between onResume and
 * onPause.
 */
package com.selretro.workforce.job;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.DataUpdateBroadcastReceiver;
import com.selretro.workforce.R;
import com.selretro.workforce.entities.LicensedApp;
import com.selretro.workforce.entities.job.JobDetails;

import java.text.DecimalFormat;

public class VixenJobActivity extends AbstractJobActivity {
	/**
	 * Kept so that refresh can reload the job from the database each time instead of reusing the
	 * object loaded in onCreate.
	 */
	private int mJobId;
	
	private View mSchedulesView;
	private View mSpendLayout;
	
	private Button mWsButton;

	private TextView mTvJobNumber;
	private TextView mTvApptDate;
	private TextView mTvPriority;
	private TextView mTvPriorityLbl;
	private TextView mTvOrderNo;
	private TextView mTvLocation;
	private TextView mTvLocationLbl;
	
	private TextView mTvRequiredDate;
	private TextView mTvAllJobText;
	private TextView mTvClientNameAccount;
	private TextView mTvNameAddress;
	private TextView mTvContact;
	private TextView mTvPhone;
	private TextView mTvEmail;
	private TextView mTvComments;
	
	private TextView mTvCostingRef;
	private TextView mTvEarlyDate;
	private TextView mTvLateDate;
	
	private DataUpdateBroadcastReceiver mReceiver;
	
	/**
	 * Set only when OK is pressed on the spend-limit dialog, so the dialog comes back on every
	 * refresh until it is acknowledged; a new activity instance starts at false again.
	 */
	private boolean mNDRMessageShown = false;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.vixen_job_view2);
		
		// The launching intent must carry extras; getInt gives 0 when the key is absent, and that
		// 0 is then looked up as the job id.
		mJobId = this.getIntent().getExtras()
				.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
		
		// Loaded here as well as in refresh, so mJob is set before any click listener reads
		// mJob.id.
		mJob = JobDetails.findForId(getHelper(), mJobId);
		
		mTvJobNumber = (TextView)findViewById(R.id.tvJobNumber);
		mTvApptDate = (TextView)findViewById(R.id.tvApptDate);
		mTvPriorityLbl = (TextView)findViewById(R.id.tvPriorityLbl);
		mTvPriority = (TextView)findViewById(R.id.tvPriority);
		mTvOrderNo = (TextView)findViewById(R.id.tvOrderNo);
		mTvLocationLbl = (TextView)findViewById(R.id.tvLocationLbl);
		mTvLocation = (TextView)findViewById(R.id.tvLocation);

		mTvRequiredDate = (TextView)findViewById(R.id.tvRequiredDate);
		mTvAllJobText = (TextView)findViewById(R.id.tvAllJobText);
		mTvClientNameAccount = (TextView)findViewById(R.id.tvClientNameAccount);
		mTvNameAddress = (TextView)findViewById(R.id.tvNameAddress);
		mTvContact = (TextView)findViewById(R.id.tvContact);
		mTvPhone = (TextView)findViewById(R.id.tvPhone);
		mTvEmail = (TextView)findViewById(R.id.tvEmail);
		mTvComments = (TextView)findViewById(R.id.tvComments);
		mTvCostingRef = (TextView)findViewById(R.id.tvCostingRef);
		mTvEarlyDate = (TextView)findViewById(R.id.tvEarlyDate);
		mTvLateDate = (TextView)findViewById(R.id.tvLateDate);
		
		mWsButton = (Button)findViewById(R.id.btnWS);
		mWsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VixenJobActivity.this, WorkScheduleListActivity.class);
				// Reads mJob at click time, so the id comes from the most recently loaded job.
				intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
				intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL",
						getString(R.string.jb_job_view));
				
				startActivity(intent);
			}
		});
		
		mSchedulesView = findViewById(R.id.rlSchedules);
		mSpendLayout = findViewById(R.id.spendLayout);
	
		statusView();
		
		setSubActionAndImage(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		}, R.drawable.camera_button);
		
		setBackButtonAndTitle(R.string.jb_job_view);
	}

    @Override
    public void onResume() {
        super.onResume();

        // The action string must match the one used by the sender of the broadcast.
        IntentFilter filter = new IntentFilter("Data Update");
        mReceiver = new DataUpdateBroadcastReceiver(this);
        // From Android 13 the three-argument form is used and marks the receiver exported; older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(mReceiver, filter);
        }
    }
    
    @Override
	public void onPause() {
		super.onPause();
		// Unregisters the receiver created in the matching onResume; unregistering a receiver that
		// is not registered throws IllegalArgumentException, so the two calls must stay paired.
		unregisterReceiver(mReceiver);
		mReceiver = null;
	}
    
    /**
     * Static, so every instance shares one formatter; each use applies its pattern first.
     */
    private static DecimalFormat mDf = new DecimalFormat();
    
    @Override
    public void refresh() {
    	mJob = JobDetails.findForId(getHelper(), mJobId);
    	
		// The schedules block appears only for PPM jobs, while priority and location further down
		// are hidden for them.
		mSchedulesView.setVisibility(mJob.isPPM() ? View.VISIBLE : View.GONE);
		
		// With no schedules the button is hidden; otherwise its label is the resource text plus
		// the count, e.g. a count of 3 appends " (3)".
		int wsCount = mJob.countWorkSchedules();
		if (wsCount == 0) {
			mWsButton.setVisibility(View.GONE);
		}
		else {
			mWsButton.setVisibility(View.VISIBLE);
			String text = getString(R.string.work_schedules);
			mWsButton.setText(text+" ("+wsCount+")");
		}
		
		mTvJobNumber.setText(mJob.jobNo);
		
		// With non-blank customField6 the day-only date is followed by a dash and the trimmed
		// text, e.g. " PM " gives "…/yyyy-PM"; otherwise the date is shown with 24-hour time.
		if (mJob.customField6 != null && !mJob.customField6.trim().equals("")) {
			sdf.applyPattern("dd/MM/yyyy");
			mTvApptDate.setText((sdf.format(mJob.jobDate)+"-"+mJob.customField6.trim()));
		}
		else {
			sdf.applyPattern("dd/MM/yyyy HH:mm");
			mTvApptDate.setText(sdf.format(mJob.jobDate));
		}
		
		//hide priority and location for ppm
		mTvPriorityLbl.setVisibility(mJob.isPPM() ? View.GONE : View.VISIBLE);
		
		mTvPriority.setText(mJob.priority);
		mTvPriority.setVisibility(mJob.isPPM() ? View.GONE : View.VISIBLE);	
		mTvOrderNo.setText(mJob.orderNo);
		
		//hide priority and location for ppm
		mTvLocationLbl.setVisibility(mJob.isPPM() ? View.GONE : View.VISIBLE);
		mTvLocation.setText(mJob.location);
		mTvLocation.setVisibility(mJob.isPPM() ? View.GONE : View.VISIBLE);
		
		// Resets the pattern to day-only, since the branch above may have left the time pattern in
		// place; this pattern then serves the logged, earliest and latest dates.
		sdf.applyPattern("dd/MM/yyyy");
		mTvRequiredDate.setText(mJob.getLoggedDate(sdf));
		mTvAllJobText.setText(mJob.getAllJobText());
		
		// Requires the job's siteDetails and its clientDetails to be loaded, since both are
		// dereferenced here and below.
		mTvClientNameAccount.setText(mJob.siteDetails.clientDetails.name 
				+ "\n" + mJob.siteDetails.clientDetails.accountNo);
		
		mTvNameAddress.setText(mJob.siteDetails.name + "\n" + mJob.getAddress());
		mTvContact.setText(mJob.contact);
		mTvPhone.setText(mJob.phone);
		mTvEmail.setText(mJob.siteDetails.clientDetails.email);
		mTvComments.setText(mJob.siteDetails.getComments());
		mTvCostingRef.setText(mJob.costingRef);
		mTvEarlyDate.setText(sdf.format(mJob.earliestVisit));
		mTvLateDate.setText(sdf.format(mJob.latesetVisit));
		
		// Hidden by default on every refresh, so the spend block shows only when the checks below
		// pass.
		mSpendLayout.setVisibility(View.GONE);
		
		// Spend details need the MW_EVALUATIONS licence and NDR details sent with the job.
		if (LicensedApp.isApplicationLicensed(getHelper(), LicensedApp.Applications.MW_EVALUATIONS)
				&& mJob.getNDRDetails().sentWithJob) {
			if (!mJob.isCostingJob()) {
				// Pound sign, at least one integer digit, two decimals and no grouping, e.g.
				// 1250.5 becomes "£1250.50" and 0.5 becomes "£0.50".
				mDf.applyPattern("\u00A3###0.00");
				TextView tv = (TextView)findViewById(R.id.txtSpendLimit);
				tv.setText((mDf.format(mJob.getNDRDetails().getSpendLimit(mJob))));
				
				mSpendLayout.setVisibility(View.VISIBLE);
			}
			
			// The dialog is raised only for call-out jobs that are not complete and whose limit
			// has not yet been acknowledged.
			if (!mNDRMessageShown && mJob.isCallout() && !mJob.isComplete()) {
				String limit = mDf.format(mJob.getNDRDetails().getSpendLimit(mJob));
				String hours = String.valueOf(mJob.getNDRDetails().getInclusiveHours(mJob));
				
				// The message is the formatted limit, " includes ", the inclusive-hours value and
				// " hours".
				new CustomDialog(this, true).setTitle("Spend Limit")
			    .setMessage(limit + " includes " + hours + " hours")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mNDRMessageShown = true;
					}
				}).show();
			}
		}
		
    	// The parent refresh runs after this class has filled its own views.
    	super.refresh();
    }
}
