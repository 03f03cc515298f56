/*
 * Shows one work item of a job and lets the user mark it complete, outstanding, missed or not
 * required, edit its completion details, and pick a new condition code for its plant item before
 * saving. onCreate loads the work item and the job from ids in the launching intent and wires up
 * the widgets. onResume checks the radio button that matches the stored completion; the group
 * listener then calls setCompletionStatus on the work item and setCompletionDetails to fill the
 * fields. The date dialog and the condition code lookup write back into the same work item, and
 * save copies the edited text into it before storing it. When the job is complete the screen is
 * read-only.
 */
package com.selretro.workforce.plant;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selretro.workforce.App;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.plant.PlantStatus;
import com.selretro.workforce.entities.plant.WorkItem;
import com.selretro.workforce.entities.plant.WorkItemComplete;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WorkItemActivity extends StdActivity {
	/**
	 * Kept so the anonymous listeners can start the lookup activity for a result from this
	 * activity.
	 */
	Activity mActivity;
	private WorkItem mWorkItem;
	private JobDetails mJobDetails;
	private TextView mTxtPlant;
	private EditText mTxtComments;
	private EditText mTxtMissedComments;
	private EditText mTxtNotRequiredComments;
	private TextView mTxtCompEng;
	private TextView mTxtCompDate;
	private EditText mTxtReading;
	TextView mTxtConditionCode;
	RadioButton mRdComplete;
	RadioButton mRdOutstanding;
	RadioButton mRdMissed;
	RadioButton mRdNotRequired;
	private View mCompleteView;
	private View mMissedView;
	private View mNotRequiredView;
	/**
	 * Renders the completion date as day/month/four-digit year in setCompletionDetails.
	 */
	protected SimpleDateFormat mSdf = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Set only when the lookup returns a code; save then stores the plant item as well as the work
	 * item.
	 */
	private boolean conditionCodeChanged;

    /** Request Code */
    public static final int CONDITION_CODE = 1;


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_item);
		mActivity = this;
		
		Bundle bundle = this.getIntent().getExtras();
		// Bundle.getInt returns 0 when a key is absent, so a missing id looks up id 0.
		int id = bundle.getInt("com.selretro.workforce.intent.extra.WORK_ITEM_ID");
		// Final copy so the click listener below can pass the id on to the lookup.
		final int workItemId = id;
		final int jobDetailsId = bundle.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");;
		mWorkItem = WorkItem.findForId(getHelper(), id);
		mJobDetails = JobDetails.findForId(getHelper(), jobDetailsId);
		
		TextView txtActivity = (TextView) findViewById(R.id.txt1_1);
		mTxtPlant = (TextView) findViewById(R.id.txt2_1);
		TextView txtLocations = (TextView) findViewById(R.id.txt3_1);
		TextView txtWorkOrder= (TextView) findViewById(R.id.txt4_1);
		TextView txtStatutory = (TextView) findViewById(R.id.txt5_1);
		TextView txtTradeCode = (TextView) findViewById(R.id.txt6_1);
		TextView txtLineDetail = (TextView) findViewById(R.id.txtLineDetail);
		mTxtConditionCode = (TextView) findViewById(R.id.txt20_1);
		
		RadioGroup rd = (RadioGroup) findViewById(R.id.rdgrpStatus);
		
		mRdComplete = (RadioButton) findViewById(R.id.radioComplete);
		mRdOutstanding = (RadioButton) findViewById(R.id.radioOutstanding);
		mRdMissed = (RadioButton) findViewById(R.id.radioMissed);
		mRdNotRequired = (RadioButton) findViewById(R.id.radioNotRequired);
		
		mCompleteView = (View) findViewById(R.id.rlComplete);
		mMissedView = (View) findViewById(R.id.rlMissed);
		mNotRequiredView = (View) findViewById(R.id.rlNotrequired);
		
		mTxtCompEng = (TextView) findViewById(R.id.txt7_1);
		mTxtCompDate = (TextView) findViewById(R.id.txt8_1);
		mTxtReading =(EditText) findViewById(R.id.txt9_1);
		mTxtComments = (EditText) findViewById(R.id.txt10_1);
		mTxtMissedComments = (EditText) findViewById(R.id.txt11_1);
		mTxtNotRequiredComments = (EditText) findViewById(R.id.txt12_1);
		
		txtActivity.setText(mWorkItem.description);
		mTxtPlant.setText(mWorkItem.plantItem.description);
		txtLocations.setText(mWorkItem.plantItem.getLocations());
		
		txtWorkOrder.setText(mWorkItem.workOrder);
		txtStatutory.setText(mWorkItem.statutory);
		txtTradeCode.setText(mWorkItem.tradeCode);
		txtLineDetail.setText(mWorkItem.lineDetail);
		mTxtConditionCode.setText(mWorkItem.plantItem.conditionCode);

		// Tapping the condition code opens the lookup with this work item's id; the chosen code
		// comes back through onActivityResult.
		mTxtConditionCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Open a list of condition codes to select from
				Intent lookupIntent = new Intent(mActivity, ConditionCodeLookupActivity.class);
				Bundle b = new Bundle();
				b.putInt("com.selretro.workforce.intent.extra.WORK_ITEM_ID", workItemId);
				lookupIntent.putExtras(b);
	            mActivity.startActivityForResult(lookupIntent, CONDITION_CODE);	
			}
		});
       	
		mTxtPlant.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				viewPlantItem();				
			}
		});
		
		// Each status button shows only its own section (complete, missed or not-required
		// comments), sets the work item's completion status with the job's engineer code, and
		// refreshes the detail fields.
		rd.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int id) {
				switch (id) {
				case R.id.radioComplete:
					// Acts only when the matching button is checked, so calls for a button that is
					// not checked leave the screen unchanged.
					if (!mRdComplete.isChecked()) return;
					mCompleteView.setVisibility(View.VISIBLE);
					mMissedView.setVisibility(View.GONE);
					mNotRequiredView.setVisibility(View.GONE);
					mWorkItem.setCompletionStatus(WorkItemComplete.Status.COMPLETE, mJobDetails.engCode);
					setCompletionDetails();
					break;
				case R.id.radioMissed:
					if (!mRdMissed.isChecked()) return;
					mMissedView.setVisibility(View.VISIBLE);
					mCompleteView.setVisibility(View.GONE);
					mNotRequiredView.setVisibility(View.GONE);
					mWorkItem.setCompletionStatus(id == R.id.radioMissed ? WorkItemComplete.Status.MISSED : WorkItemComplete.Status.NOT_REQUIRED, mJobDetails.engCode);
					mCompleteView.setVisibility(View.GONE);
					setCompletionDetails();
				case R.id.radioNotRequired:
					if (!mRdNotRequired.isChecked()) return;
					mNotRequiredView.setVisibility(View.VISIBLE);
					mMissedView.setVisibility(View.GONE);
					mCompleteView.setVisibility(View.GONE);
					mWorkItem.setCompletionStatus(id == R.id.radioMissed ? WorkItemComplete.Status.MISSED : WorkItemComplete.Status.NOT_REQUIRED, mJobDetails.engCode);
					mCompleteView.setVisibility(View.GONE);
					setCompletionDetails();
					break;
				case R.id.radioOutstanding:
					if (!mRdOutstanding.isChecked()) return;
					// Outstanding clears the completion record, so setCompletionDetails hides the
					// complete section and blanks every field.
					mWorkItem.workItemComplete = null;
					setCompletionDetails();
					break;
				}	
			}
		});
		
		mTxtCompDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Uses the view id as the dialog id; onCreateDialog builds a date picker for it.
				showDialog(mTxtCompDate.getId());
			}
		});
		
		// A complete job makes the status, date, reading and comment fields read-only, removes the
		// date field's drawable and hides the save and cancel buttons, so nothing can be saved
		// from this screen.
		if (mJobDetails.isComplete()) {
			mRdComplete.setClickable(false);
			mRdOutstanding.setClickable(false);
			mRdMissed.setClickable(false);
			mRdNotRequired.setClickable(false);
			mTxtCompDate.setClickable(false);
			mTxtCompDate.setCompoundDrawables(null, null, null, null);
			mTxtReading.setClickable(false);
			mTxtReading.setFocusable(false);
			mTxtComments.setClickable(false);
			mTxtComments.setFocusable(false);
			findViewById(R.id.rlButtons).setVisibility(View.GONE);
		} else {
			Button btnSave = (Button) findViewById(R.id.btnSave);
			btnSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					save();
				}
			});
			Button btnCancel = (Button) findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}
		setBackButtonAndTitle(R.string.jb_work_item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checking a button fires the group listener, which sets the status and fills the fields;
		// with no completion record the item counts as outstanding.
		if (mWorkItem.workItemComplete != null) {
			switch (mWorkItem.workItemComplete.getStatusCode()) {
			case COMPLETE:
				mRdComplete.setChecked(true);
				break;
			case MISSED:
				mRdMissed.setChecked(true);
				break;
			// Any status other than COMPLETE and MISSED is shown as not required.
			default:
				mRdNotRequired.setChecked(true);
				break;
			}
		} else {
			mRdOutstanding.setChecked(true);
		}
	}
	
	/**
	 * Copies the completion record into the fields, or blanks them all when there is none.
	 * Comments go to the text box of whichever status button is checked, and that box takes focus;
	 * a complete record shows the complete section and moves focus to the meter reading.
	 */
	private void setCompletionDetails() {
		if (mWorkItem.workItemComplete != null) {
			mCompleteView.setVisibility(mWorkItem.workItemComplete.isComplete() ? View.VISIBLE : View.GONE);
			mTxtCompEng.setText(mWorkItem.workItemComplete.completingEng);
			mTxtCompDate.setText(mWorkItem.workItemComplete.getFormmatedCompletionDate(mSdf));
			mTxtReading.setText(mWorkItem.workItemComplete.meterReading);
			if (mRdComplete.isChecked()) {
				mTxtComments.setText(mWorkItem.workItemComplete.comments);
			} else if (mRdMissed.isChecked()) {
				mTxtMissedComments.setText(mWorkItem.workItemComplete.comments);
				mTxtMissedComments.requestFocus();
			} else if (mRdNotRequired.isChecked()) {
				mTxtNotRequiredComments.setText(mWorkItem.workItemComplete.comments);
				mTxtNotRequiredComments.requestFocus();
			}
			if (mWorkItem.workItemComplete.isComplete()) {
				mCompleteView.setVisibility(View.VISIBLE);
				mTxtReading.requestFocus();
			} else {
				mCompleteView.setVisibility(View.GONE);
			}
		} else {
			mCompleteView.setVisibility(View.GONE);
			mTxtCompEng.setText("");
			mTxtCompDate.setText("");
			mTxtReading.setText("");
			mTxtComments.setText("");
			mTxtMissedComments.setText("");
			mTxtNotRequiredComments.setText("");
		}
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The picker opens on today's date rather than on the stored completion date.
		final Calendar c = Calendar.getInstance();
	    int year = c.get(Calendar.YEAR);
	    int month = c.get(Calendar.MONTH);
	    int day = c.get(Calendar.DAY_OF_MONTH);
	 
	    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
	        @Override
	        public void onDateSet(DatePicker view, int year,
	                int monthOfYear, int dayOfMonth) {
	        	Calendar calendar = Calendar.getInstance();
	            calendar.set(Calendar.YEAR, year);
	            calendar.set(Calendar.MONTH, monthOfYear);
	            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	            // Writes the chosen day into the completion record and redraws the fields so the
	            // new date shows; the time of day stays that of the moment the date is set.
	            mWorkItem.workItemComplete.completedDate = calendar.getTime();
	            setCompletionDetails();
         	}
	    };
	 
	    return new DatePickerDialog(this, R.style.MyPickerTheme, dateSetListener, year, month, day);
	}
	
	/**
	 * Copies the meter reading and the comments of the checked status into the completion record,
	 * if there is one. If the condition code was changed, it stores the plant item with change
	 * state EDIT. It then stores the work item and closes the screen.
	 */
	public void save(){
		if (mWorkItem.workItemComplete != null) {
			mWorkItem.workItemComplete.meterReading = mTxtReading.getText().toString();
			if (mRdComplete.isChecked()) {
				mWorkItem.workItemComplete.comments = mTxtComments.getText().toString();
			} else if (mRdMissed.isChecked()) {
				mWorkItem.workItemComplete.comments = mTxtMissedComments.getText().toString();
			} else if (mRdNotRequired.isChecked()) {
				mWorkItem.workItemComplete.comments = mTxtNotRequiredComments.getText().toString();				
			}
		}
		if (conditionCodeChanged) {
			mWorkItem.plantItem.setChangeState(PlantStatus.EDIT);
			mWorkItem.plantItem.update(getHelper());
		}
		mWorkItem.update(getHelper());
		finish();
	}
	
	private void viewPlantItem() {
		final Intent intent = new Intent();
		// The target action comes from the application object, and the screen is started only if
		// isIntentAvailable accepts the intent.
		intent.setAction(((App)getApplicationContext()).getPlantActivity());
		intent.putExtra("com.selretro.workforce.intent.extra.PLANT_ITEM_ID",  mWorkItem.plantItem.id);
		intent.putExtra("isJobPlant", false);
		intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_work_item));
		if (isIntentAvailable(this,intent)) {
			startActivity(intent);
		}
	}

    /**
     * Activity Result - Responding to the condition code selected in the ConditionCodeLookupActivity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply with extras to the condition code request is used; the code goes
        // onto the plant item and the label, and conditionCodeChanged makes save store it.
        if (requestCode == CONDITION_CODE) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    String selectedCode = bundle.getString("selectedCode");
                    mWorkItem.plantItem.conditionCode = selectedCode;
                    mTxtConditionCode.setText(selectedCode);
                    conditionCodeChanged = true;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
