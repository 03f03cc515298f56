/*
 * Shows a single evaluation, identified by the QUOTE_ID extra, with its name, address, work
 * detail, time and materials totals and site info, and a tick view for each section that is filled
 * in. Each onResume reloads the evaluation through the database helper, so edits made in the
 * screens opened by the show methods appear on return. Completion runs from tryAndComplete,
 * through an optional site-requirements dialog, to showSummary, which marks the evaluation
 * WORK_DONE before it starts the summary screen for a result. onActivityResult then either passes
 * RESULT_OK back to the caller or puts the evaluation back to NDR, and in both cases finishes. The
 * camera action writes to a new file and keeps its path in mCurrentPhotoLocation, which survives
 * recreation through the saved instance state and is later handed to the photo screen.
 */
package com.selretro.workforce.ndr;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.DataUpdateBroadcastReceiver;
import com.selretro.workforce.MenuBuilder;
import com.selretro.workforce.MenuData;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.staticcodes.ShortCode;
import com.selretro.workforce.ndr.domain.Evaluation;
import com.selretro.workforce.ndr.domain.Totals;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class EvaluationActivity extends StdActivity {

	/**
	 * Request codes for startActivityForResult. They differ from each other and from
	 * REQUEST_IMAGE_CAPTURE (1), so onActivityResult can tell the results apart.
	 */
	public static final int CAPTURE_REASON = 100;
	public static final int CAPTURE_APPROVAL = 200;
	public static final int EVAL_SUMMARY = 300;
	
	
	/**
	 * Read once in onCreate. It is the key used to reload mEvaluation on every resume.
	 */
	private Integer mEvaluationId;
    private Evaluation mEvaluation;
    private TextView mTxtAddress;
    private TextView mTxtName;
    private TextView mTxtWorkDetail;
    private View mOkWorkView;
    private View mOkTMView;
    private View mOkSiteView;
    private TextView mTxtTMDetail;
    private TextView mTxtSiteDetail;
    private Button mBtnContinue;
    private View mLayoutBtns;
    
    protected final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Absolute path of the file the camera was told to write to. It is null when no capture is
     * pending or the last capture was cancelled.
     */
    private String mCurrentPhotoLocation;
    
   
    private DataUpdateBroadcastReceiver mReceiver;
    
    private final String TAG = this.getClass().getSimpleName();
    
	protected SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    /**
     * No grouping separator, so 1234.5 formats as "£1234.50". The time format turns 2.5 into
     * "2.50".
     */
    private DecimalFormat mDf = new DecimalFormat("£###0.00");
    private DecimalFormat mTimeDf = new DecimalFormat("###0.00");
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ndr_evaluation);
		
		final Intent intent = getIntent();
	    // getExtras must not be null here. If the QUOTE_ID key is missing, Bundle.getInt returns
	    // 0.
	    final Bundle data = intent.getExtras();
	
	    mEvaluationId= data.getInt("com.selretro.workforce.intent.extra.QUOTE_ID");

		mTxtName = (TextView) findViewById(R.id.txtName);
		mTxtAddress = (TextView) findViewById(R.id.txtAddress);
		
		mOkWorkView = findViewById(R.id.okWorkLayout);
		mTxtWorkDetail = (TextView) findViewById(R.id.txtWorkDetail);
		
		mOkTMView = findViewById(R.id.okTMLayout);
		mTxtTMDetail = (TextView) findViewById(R.id.txtTMDetail);
		
		mOkSiteView = findViewById(R.id.okSiteLayout);
		mTxtSiteDetail = (TextView) findViewById(R.id.txtSiteDetail);
		
		mLayoutBtns = findViewById(R.id.layoutBtns);
		
        mBtnContinue = (Button) findViewById(R.id.btnContinue);
        
        mBtnContinue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tryAndComplete();
			}
		});
        
        // The camera action only does something while the evaluation is editable. onResume also
        // hides the action once it is not editable.
        setSubActionAndImage(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	             
				Log.i(TAG, "Editable - "+mEvaluation.isEditable());
				// you can edit it, only when its not complete.
				if (mEvaluation.isEditable()) {
					takePhoto();
				}
			}
		}, R.drawable.camera_button);
        
        // The title and back button are set up here, but the views are not filled until onResume,
        // because the evaluation is loaded there.
        setBackButtonAndTitle(R.string.ndr_evaluation);
        
	}
	
	@Override
	protected void buildMenu() {
		// Adds the evaluation actions after whatever the menu already holds, then lets the
		// superclass build from the combined list.
		List<MenuData> menuActions = MenuBuilder.inflate(this, R.menu.ndr_eval_actions);
		List<MenuData> currentActions = mMenuAdapter.getCurrentMenuList();
		for (int i = 0; i < menuActions.size(); i++) {
			currentActions.add(menuActions.get(i));
		}
		
		mMenuAdapter.setCurrentMenuList(currentActions);
		
		super.buildMenu();
	}
	
	@Override
	protected void onMenuOptionSelected(MenuData item) {
		// The gallery item opens the gallery. The superclass is still called for every item, this
		// one included.
		if (item.id == R.id.itemGallery) {
			showGallery();
		}
		
		super.onMenuOptionSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloaded on every resume, so changes saved by WorkDetail, TM, SiteInfo or the summary
		// screen are shown when the user returns.
		mEvaluation = Evaluation.findForId(getHelper(), mEvaluationId);
		mEvaluation.jobDetails.refresh(getHelper());
		
        mTxtName.setText(mEvaluation.name);
        mTxtAddress.setText(mEvaluation.getAddress(", "));
        // A missing workDetail shows placeholder text and hides the work tick view below. A
        // missing siteInfo shows an empty summary and hides its tick.
        mTxtWorkDetail.setText(mEvaluation.workDetail != null ? mEvaluation.workDetail.field1 : "Description of the work required");
        mTxtSiteDetail.setText(mEvaluation.siteInfo != null ? mEvaluation.siteInfo.getSummary() : "");
        
        Totals totals = mEvaluation.getTotals(getHelper());
		// For example, a total time of 2.5 and materials of 40 show as "Est Time: 2.50 Hrs -
		// Value: £40.00".
		mTxtTMDetail.setText(String.format("Est Time: %s Hrs - Value: %s", 
				mTimeDf.format(totals.getTotalTime()), 
				mDf.format(totals.getTotalMats())));
        
		mOkWorkView.setVisibility(mEvaluation.workDetail != null ? View.VISIBLE : View.GONE);
		mOkTMView.setVisibility(mEvaluation.isTMDetailComplete() ? View.VISIBLE : View.GONE);
		mOkSiteView.setVisibility(mEvaluation.siteInfo != null ? View.VISIBLE : View.GONE);
		
		// if we can't possibly complete then do not show unless you're gonna need a summary at least
        mLayoutBtns.setVisibility(mEvaluation.isSaveable(mEvaluation.isEditable())? View.VISIBLE : View.GONE);
        
		// you can edit it, only when its not complete.
		setSubActionVisiblity(mEvaluation.isEditable());
        
	}


	
	
	/**
	 * LOCK_EDITABLE is the inverse of isEditable, so each detail screen opens read-only once the
	 * evaluation can no longer be edited. The View argument is not used.
	 */
	public void showWorkDetail(View v) {

		Intent intent = new Intent(EvaluationActivity.this, WorkDetailFragmentActivity.class);
		intent.putExtra("com.selretro.workforce.intent.extra.QUOTE_ID", mEvaluation.id);
		intent.putExtra("com.selretro.workforce.intent.extra.LOCK_EDITABLE", !mEvaluation.isEditable());
        startActivity(intent);
	
	}
	
	public void showTMDetail(View v) {
		
		Intent intent = new Intent(EvaluationActivity.this, TMActivity.class);
		intent.putExtra("com.selretro.workforce.intent.extra.QUOTE_ID", mEvaluation.id);
		intent.putExtra("com.selretro.workforce.intent.extra.LOCK_EDITABLE", !mEvaluation.isEditable());
        startActivity(intent);
	}

	public void showAddionalSiteInfo(View v) {
		
		Intent intent = new Intent(EvaluationActivity.this, SiteInfoFragmentActivity.class);
		intent.putExtra("com.selretro.workforce.intent.extra.QUOTE_ID", mEvaluation.id);
		intent.putExtra("com.selretro.workforce.intent.extra.LOCK_EDITABLE", !mEvaluation.isEditable());
        startActivity(intent);

	}
	
	/**
	 * Opened from the gallery menu item. Unlike the detail screens, it gets no editable flag.
	 */
	public void showGallery() {

		Intent intent = new Intent(EvaluationActivity.this, PhotoGalleryActivity.class);
		intent.putExtra("com.selretro.workforce.intent.extra.QUOTE_ID", mEvaluation.id);
        startActivity(intent);

	}
	
	/**
	 * Tries to complete again if the work is done, otherwise just finish.
	 */
	public void cancel() {
	
		if (mEvaluation.getState().equals(Evaluation.State.WORK_DONE)) {
			
			tryAndComplete();
			
		}
		else {
			finish();
		}
	}
	
	/**
	 * Builds the spend figures: the spend limit from the job's NDR details, and the labour rate
	 * from a freshly loaded short code. The total adds this evaluation's spend to the spend
	 * already recorded for work done.
	 */
	public void tryAndComplete() {
		
		// pull it back again
		// to ensure the information is correct
		// if we have just done the approval thing.
		mEvaluation.jobDetails.refresh(getHelper());
		// The short code is reloaded by its id before the labour rate is read from it.
		mEvaluation.shortCode = ShortCode.findForId(getHelper(), mEvaluation.shortCodeId);
		
		BigDecimal spendLimit = mEvaluation.jobDetails.getNDRDetails().getSpendLimit(mEvaluation.jobDetails);

		BigDecimal labourRate = mEvaluation.shortCode.getLabourRate(getHelper());
		
		// calculate the estimated cost so far.
		// of what will be recoverable.
		BigDecimal totalAlready = Evaluation.findTotalSpendForWorkDone(getHelper(), mEvaluation, labourRate); 
		BigDecimal totalSpend = mEvaluation.getTotalSpend(getHelper(), labourRate).add(totalAlready);
		
		totalSpend.compareTo(spendLimit);
		
		// capture additional site info
		if (mEvaluation.siteInfo.isCompletable()) {
			
			showSummary();
			
		} else {

			String message = String.format(getString(R.string.ndr_quote_additional_site_info));

			new CustomDialog(this).setTitle("Site requirements").setMessageKeepCase(message)
           		.setPositiveButtonKeepText("Yes", new DialogInterface.OnClickListener()  { 
           			public void onClick(DialogInterface dialog, int which) {
           				showSummary();
           			}})
           		.setNegativeButtonKeepText("No", new DialogInterface.OnClickListener()  { 
           			public void onClick(DialogInterface dialog, int which) {
           				// put it back to NDR and finish
           				mEvaluation.setState(Evaluation.State.NDR);
           				mEvaluation.update(getHelper());

           				setResult(RESULT_OK);

           				finish();
           			}})
               	.show();
			
		}
		
	}
	
    /**
     * The photo is written to the app's external pictures directory. The content URI is granted to
     * the camera app through FileProvider, and the provider authority must match one this app
     * declares.
     */
    private void takePhoto() {

    	// we need to construct the url to store the photo.
        try {
            // Create an image file name and location
        	
        	File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        	
        	File photoFile = null;
        	
        	// The name is built from the evaluation id and the current time in milliseconds. If a
        	// file of that name already exists, the loop builds the name again with a later
        	// timestamp until it finds a free one.
        	do {
        		String photoFileName = String.format("evalaution-%s-%d.jpg", mEvaluation.getId(), System.currentTimeMillis());
            		
        		photoFile = new File(dir, photoFileName);
        		
        	} while (photoFile.exists());
        	
            // if the file already exists, then keep creating new files.
            mCurrentPhotoLocation = photoFile.getAbsolutePath();
            
        	Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            
        	Uri photoURI = FileProvider.getUriForFile(this,
                "com.selretro.workforce.provider",
                photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        } catch (ActivityNotFoundException e) {
            // Display an error
        	CustomToast.makeText(this, "Camera not found on device. Unable to continue", Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Starts the reason screen for a result. A RESULT_OK return sets the evaluation to NDR and
	 * closes this screen.
	 */
	private void captureReason() {

		Intent intent = new Intent(this, ReasonFragmentActivity.class);
		intent.putExtra("com.selretro.workforce.intent.extra.QUOTE_ID", mEvaluation.id);
		
        startActivityForResult(intent, CAPTURE_REASON);
	
	}

	/**
	 * WORK_DONE is saved before the summary opens. A non-OK result in onActivityResult then sets
	 * it back to NDR, and a later cancel sees WORK_DONE and goes through completion again.
	 */
	private void showSummary() {
		mEvaluation.setState(Evaluation.State.WORK_DONE);
		mEvaluation.update(getHelper());
		
		Intent intent = new Intent(this, EvalSummaryListActivity.class);
		intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mEvaluation.jobDetails.id);

		startActivityForResult(intent, EVAL_SUMMARY);
	}
	
	/**
	 * Does the same as showSummary: it saves WORK_DONE and opens the summary list for the job's
	 * details id. The totalEstimate argument is not read.
	 */
	private void captureApproval(BigDecimal totalEstimate) {
		
		mEvaluation.setState(Evaluation.State.WORK_DONE);
		mEvaluation.update(getHelper());

        Intent intent = new Intent(this, EvalSummaryListActivity.class);
		intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mEvaluation.jobDetails.id);
    	
		startActivityForResult(intent, EVAL_SUMMARY);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_IMAGE_CAPTURE:
			// On success, the path in mCurrentPhotoLocation goes to the photo screen. On cancel or
			// failure the path is cleared, so it is not saved in the instance state.
			if (resultCode == RESULT_OK) {
				showPhoto();
			} else {
				mCurrentPhotoLocation = null;
			}
			break;
		// The evaluation is reloaded before NDR is set, so the update keeps the reason that the
		// reason screen stored. A non-OK result only shows the toast and keeps this screen open.
		case CAPTURE_REASON:
			if (resultCode == RESULT_OK) {

				// sync with the copy and
				// change the state of the evaluation.
				mEvaluation.refresh(getHelper());
				
				mEvaluation.setState(Evaluation.State.NDR);
				mEvaluation.update(getHelper());
		
				// finish this off
				finish();
			}
			else {

				CustomToast.makeText(this, "You need to state the reason", Toast.LENGTH_LONG).show();
				
			}
			break;
			
		case EVAL_SUMMARY:

			
			// Passes the summary's success back to whoever started this activity.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				
				finish();

		
			}
			else {
				// put it back to NDR and finish
				mEvaluation.inclusiveHours = BigDecimal.ZERO;
				mEvaluation.setState(Evaluation.State.NDR);
				mEvaluation.update(getHelper());

				finish();
			}
			
			break;
		case CAPTURE_APPROVAL:
			// when approval code col comes back.
			BigDecimal hrs = mEvaluation.inclusiveHours;

			// refresh and save
			mEvaluation.refresh(getHelper());
			
			// inclusiveHours is read before the refresh and put back after it. approvedValue is
			// then the total spend at the short code's current labour rate, and is saved together
			// with WORK_DONE.
			if (resultCode == RESULT_OK) {
				BigDecimal labourRate = mEvaluation.shortCode.getLabourRate(getHelper());
				
				// reset this, it will get updated after its refreshed
				// causing the hours to go to 0 :-(
				mEvaluation.inclusiveHours = hrs;
				mEvaluation.approvedValue = mEvaluation.getTotalSpend(getHelper(), labourRate);
				
				mEvaluation.setState(Evaluation.State.WORK_DONE);
				mEvaluation.update(getHelper());
				
				finish();
			}
			else {
				// put it back to NDR and finish
				mEvaluation.inclusiveHours = BigDecimal.ZERO;
				mEvaluation.setState(Evaluation.State.NDR);
				mEvaluation.update(getHelper());

				finish();
			}
			
			break;
        default:
		}
	}
	
	
	
    /**
     * Sends the evaluation id and the path of the captured file to the photo screen. It is called
     * only after the camera returns RESULT_OK.
     */
    public void showPhoto() {
    	// shows the photo just taken
        Intent intent = new Intent(this, PhotoActivity.class);
        intent.putExtra("com.selretro.workforce.intent.extra.QUOTE_ID", mEvaluationId);
        intent.putExtra("com.selretro.workforce.intent.extra.EXTRA_FILE_LOCATION", mCurrentPhotoLocation);

        startActivity(intent);
    }
    
    
   
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the location of the photo being taken
        if (mCurrentPhotoLocation != null) {
        	// Saves the pending path across recreation, which can happen while the camera app is
        	// in front. Nothing is saved when the path is null.
        	outState.putString("com.selretro.workforce.intent.extra.EXTRA_FILE_LOCATION", mCurrentPhotoLocation);

        }
        
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }
    
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// The path is restored only when the key was saved, so it stays null when no capture was
    	// pending.
    	if (savedInstanceState.containsKey("com.selretro.workforce.intent.extra.EXTRA_FILE_LOCATION" )) {
    		mCurrentPhotoLocation = savedInstanceState.getString("com.selretro.workforce.intent.extra.EXTRA_FILE_LOCATION" );
        }
    	    // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
        
    }

}
