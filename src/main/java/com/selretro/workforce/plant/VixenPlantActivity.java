/*
 * Shows one plant item as a form of 28 text fields, either loaded by id for editing or started
 * fresh for a job, and writes the edits back to storage. onCreate reads the intent extras, builds
 * or loads the PlantItem, binds and fills the fields, locks most of them and wires the buttons.
 * savePlant copies every field back onto the same PlantItem, parses numbers and dates, then
 * creates or updates it according to its change state and the create flag. Only after a successful
 * write does it return RESULT_OK and finish. plantAction opens PlantActionActivity for the item,
 * and is reachable only for job plant.
 */
package com.selretro.workforce.plant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.plant.PlantItem;
import com.selretro.workforce.entities.plant.PlantStatus;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VixenPlantActivity extends StdActivity {
	@SuppressWarnings("unused")
	private final String LOG_TAG = getClass().getSimpleName();

	/**
	 * Set once from the "isPlantCreate" extra; savePlant uses it to choose between create and
	 * update for an item in the NEW state.
	 */
	private boolean mIsPlantCreate;
	protected PlantItem mPlantItem;
	/**
	 * Index i holds the view editText(i+1); the populate block, setEditable and savePlant all rely
	 * on this fixed index-to-property order.
	 */
	private EditText mEditText[];
	private int mJobId;
    /**
     * Day/month/four-digit-year format shared by setDate and getDate. SimpleDateFormat is lenient
     * by default, so day 32 of month 1 parses as day 1 of month 2 instead of failing.
     */
    protected SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vixen_plant_view);
		
		Bundle extras = getIntent().getExtras();

		// getInt and getBoolean return 0 or false for a missing key, but the launching intent must
		// carry extras or this line throws.
		int plantItemId = extras.getInt("com.selretro.workforce.intent.extra.PLANT_ITEM_ID");
		mJobId = extras.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
		boolean isJobPlant = extras.getBoolean("isJobPlant", false);
		mIsPlantCreate = extras.getBoolean("isPlantCreate", false);
		
		
		// A new item takes its company and site from the job found by mJobId and gets "AUTO" as a
		// placeholder reference. An existing item is loaded by id and tagged with the job-plant
		// flag.
		if (mIsPlantCreate)
		{
			mPlantItem = new PlantItem();	
			JobDetails jobDetails = JobDetails.findForId(getHelper(), mJobId);
			mPlantItem.company = jobDetails.companyNo;
			mPlantItem.plantRef = "AUTO";
			mPlantItem.siteDetails = jobDetails.siteDetails;
			mPlantItem.setChangeState(PlantStatus.NEW);
		}
		else
		{
			mPlantItem = PlantItem.findForId(getHelper(), plantItemId);
			mPlantItem.isJobPlant = isJobPlant;
		}
		
		mEditText = new EditText[28];
		mEditText[0] = (EditText) findViewById(R.id.editText1);
		mEditText[1] = (EditText) findViewById(R.id.editText2);
		mEditText[2] = (EditText) findViewById(R.id.editText3);
		mEditText[3] = (EditText) findViewById(R.id.editText4);
		mEditText[4] = (EditText) findViewById(R.id.editText5);
		mEditText[5] = (EditText) findViewById(R.id.editText6);
		mEditText[6] = (EditText) findViewById(R.id.editText7);
		mEditText[7] = (EditText) findViewById(R.id.editText8);
		mEditText[8] = (EditText) findViewById(R.id.editText9);
		mEditText[9] = (EditText) findViewById(R.id.editText10);
		mEditText[10] = (EditText) findViewById(R.id.editText11);
		mEditText[11] = (EditText) findViewById(R.id.editText12);
		mEditText[12] = (EditText) findViewById(R.id.editText13);
		mEditText[13] = (EditText) findViewById(R.id.editText14);
		mEditText[14] = (EditText) findViewById(R.id.editText15);
		mEditText[15] = (EditText) findViewById(R.id.editText16);
		mEditText[16] = (EditText) findViewById(R.id.editText17);
		mEditText[17] = (EditText) findViewById(R.id.editText18);
		mEditText[18] = (EditText) findViewById(R.id.editText19);
		mEditText[19] = (EditText) findViewById(R.id.editText20);
		mEditText[20] = (EditText) findViewById(R.id.editText21);
		mEditText[21] = (EditText) findViewById(R.id.editText22);
		mEditText[22] = (EditText) findViewById(R.id.editText23);
		mEditText[23] = (EditText) findViewById(R.id.editText24);
		mEditText[24] = (EditText) findViewById(R.id.editText25);
		mEditText[25] = (EditText) findViewById(R.id.editText26);
		mEditText[26] = (EditText) findViewById(R.id.editText27);
		mEditText[27] = (EditText) findViewById(R.id.editText28);
		
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VixenPlantActivity.this.finish();
			}
		});

		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				savePlant();
			}
		});
		

		// Populate fields
		
		mEditText[0].setText(mPlantItem.plantRef);
		mEditText[1].setText(mPlantItem.catalogNo);
		mEditText[2].setText(mPlantItem.manuCode);
		mEditText[3].setText(mPlantItem.model);
		mEditText[4].setText(mPlantItem.serialNo);
		mEditText[5].setText(mPlantItem.description);
		mEditText[6].setText(mPlantItem.location1);
		mEditText[7].setText(mPlantItem.location2);
		mEditText[8].setText(mPlantItem.itemType);
		mEditText[9].setText(mPlantItem.plantType);
		// Numbers go through String.valueOf because setText(int) would look the value up as a
		// string resource id. Showing 0 as "0" also keeps the text parseable when saved.
		mEditText[10].setText(String.valueOf(mPlantItem.quantity));
		// A null date leaves the field empty, and getDate turns empty text back into null, so
		// unset dates survive a save.
		setDate(mEditText[11], mPlantItem.installDate);
		setDate(mEditText[12], mPlantItem.warrantyExpiry);
		setDate(mEditText[13], mPlantItem.guarantee);
		mEditText[14].setText(mPlantItem.gradedBy);
		setDate(mEditText[15], mPlantItem.gradedDate);
		mEditText[16].setText(String.valueOf(mPlantItem.excludedFromService));
		mEditText[17].setText(mPlantItem.specCode);
		mEditText[18].setText(mPlantItem.healthCode);
		mEditText[19].setText(mPlantItem.conditionCode);
		mEditText[20].setText(String.valueOf(mPlantItem.visitSequence));
		mEditText[21].setText(String.valueOf(mPlantItem.responseTime));
		mEditText[22].setText(String.valueOf(mPlantItem.serviceTime));
		mEditText[23].setText(mPlantItem.schedule1);
		mEditText[24].setText(mPlantItem.schedule2);
		mEditText[25].setText(mPlantItem.schedule3);
		mEditText[26].setText(mPlantItem.schedule4);
		mEditText[27].setText(mPlantItem.schedule5);
		
		setEditable();
		
		setBackButtonAndTitle(R.string.plant_view);
		
		// Only job plant gets the sub-action that opens PlantActionActivity; for any other item it
		// is removed.
		if (isJobPlant)
		{
			setSubAction(new View.OnClickListener() {
				public void onClick(View v) {
					plantAction();
				}
			});
		} else {
			removeSubAction();
		}

	}
	
	/**
	 * Locks every field except indexes 1 to 6, 10 and 23 to 27 by making them neither clickable
	 * nor focusable. Locked fields still show their values and are still read back by savePlant.
	 */
	private void setEditable() {
		for (int i=0; i<mEditText.length; i++) {
			boolean makeEditable = false;
			switch (i) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 10:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					makeEditable = true;
			}
			if (!makeEditable) {
				mEditText[i].setClickable(false);
				mEditText[i].setFocusable(false);
			}
		}
		mEditText[0].setClickable(false);
		mEditText[0].setFocusable(false);
	}
	
	/**
	 * Formats with sdf; when the date is null the field's text is left unchanged.
	 */
	private void setDate(EditText editText, Date date) {
		if (date != null) {
	        editText.setText(sdf.format(date));
		}
	}
	
	/**
	 * Blank or whitespace-only text gives null. Text that sdf cannot parse gives the current time,
	 * not an error, so a bad entry is saved silently as now.
	 */
	private Date getDate(EditText editText) {
		Date date = null; 
		if (!editText.getText().toString().trim().equals("")) {
			try {
				date = sdf.parse(editText.getText().toString());
			} catch (ParseException e) {
				date = new Date();
			}
		}
		return date;
	}
	
	/**
	 * Copies all 28 fields onto mPlantItem in index order before any persistence, so a failed
	 * check part-way through leaves the in-memory item partly updated.
	 */
	private void savePlant() {
		try {
			// Rebinds the same view ids as onCreate before reading them.
			mEditText = new EditText[28];
			mEditText[0] = (EditText) findViewById(R.id.editText1);
			mEditText[1] = (EditText) findViewById(R.id.editText2);
			mEditText[2] = (EditText) findViewById(R.id.editText3);
			mEditText[3] = (EditText) findViewById(R.id.editText4);
			mEditText[4] = (EditText) findViewById(R.id.editText5);
			mEditText[5] = (EditText) findViewById(R.id.editText6);
			mEditText[6] = (EditText) findViewById(R.id.editText7);
			mEditText[7] = (EditText) findViewById(R.id.editText8);
			mEditText[8] = (EditText) findViewById(R.id.editText9);
			mEditText[9] = (EditText) findViewById(R.id.editText10);
			mEditText[10] = (EditText) findViewById(R.id.editText11);
			mEditText[11] = (EditText) findViewById(R.id.editText12);
			mEditText[12] = (EditText) findViewById(R.id.editText13);
			mEditText[13] = (EditText) findViewById(R.id.editText14);
			mEditText[14] = (EditText) findViewById(R.id.editText15);
			mEditText[15] = (EditText) findViewById(R.id.editText16);
			mEditText[16] = (EditText) findViewById(R.id.editText17);
			mEditText[17] = (EditText) findViewById(R.id.editText18);
			mEditText[18] = (EditText) findViewById(R.id.editText19);
			mEditText[19] = (EditText) findViewById(R.id.editText20);
			mEditText[20] = (EditText) findViewById(R.id.editText21);
			mEditText[21] = (EditText) findViewById(R.id.editText22);
			mEditText[22] = (EditText) findViewById(R.id.editText23);
			mEditText[23] = (EditText) findViewById(R.id.editText24);
			mEditText[24] = (EditText) findViewById(R.id.editText25);
			mEditText[25] = (EditText) findViewById(R.id.editText26);
			mEditText[26] = (EditText) findViewById(R.id.editText27);
			mEditText[27] = (EditText) findViewById(R.id.editText28);

			mPlantItem.plantRef = mEditText[0].getText().toString();
			mPlantItem.catalogNo = mEditText[1].getText().toString();
			mPlantItem.manuCode = mEditText[2].getText().toString();
			mPlantItem.model = mEditText[3].getText().toString();
			mPlantItem.serialNo = mEditText[4].getText().toString();
			mPlantItem.description = mEditText[5].getText().toString();
			mPlantItem.location1 = mEditText[6].getText().toString();
			mPlantItem.location2 = mEditText[7].getText().toString();
			mPlantItem.itemType = mEditText[8].getText().toString();
			mPlantItem.plantType = mEditText[9].getText().toString();
			// Integer.parseInt throws NumberFormatException on empty or non-numeric text; that is
			// not a SQLException, so it is not wrapped below. For the editable quantity it is caught
			// here and the save is stopped; fields 16, 20, 21 and 22 are not caught.
			try {
				mPlantItem.quantity = Integer.parseInt(mEditText[10].getText().toString());
			} catch (NumberFormatException e) {
				CustomToast.makeText(this,
						"Please enter a quantity",
						0).show();
				return;
			}
			mPlantItem.installDate = getDate(mEditText[11]);
			mPlantItem.warrantyExpiry = getDate(mEditText[12]);
			mPlantItem.guarantee = getDate(mEditText[13]);
			mPlantItem.gradedBy = mEditText[14].getText().toString();
			mPlantItem.gradedDate = getDate(mEditText[15]);
			mPlantItem.excludedFromService = Integer.parseInt(mEditText[16].getText().toString());
			mPlantItem.specCode = mEditText[17].getText().toString();
			mPlantItem.healthCode = mEditText[18].getText().toString();
			mPlantItem.conditionCode = mEditText[19].getText().toString();
			mPlantItem.visitSequence = Integer.parseInt(mEditText[20].getText().toString());
			mPlantItem.responseTime = Integer.parseInt(mEditText[21].getText().toString());
			mPlantItem.serviceTime = Integer.parseInt(mEditText[22].getText().toString());
			mPlantItem.schedule1 = mEditText[23].getText().toString();
			mPlantItem.schedule2 = mEditText[24].getText().toString();
			mPlantItem.schedule3 = mEditText[25].getText().toString();
			mPlantItem.schedule4 = mEditText[26].getText().toString();
			mPlantItem.schedule5 = mEditText[27].getText().toString();
			
			// Three outcomes: a NEW item opened for creation needs a description and is created; a
			// NEW item not opened for creation is updated and keeps NEW; any other item is
			// switched to EDIT before its update.
			if (mPlantItem.getChangeState() == PlantStatus.NEW)
			{
				if (mIsPlantCreate)
				{
					// Checked only after all fields are parsed, so a number error stops the save
					// before this message can appear.
					if (mPlantItem.description.isEmpty())
					{
						CustomToast.makeText(this,
								"Please enter a description",
								0).show();
						return;
					}
					// Any return value other than 1 is treated as a failed create.
					int plantId = mPlantItem.create(getHelper());
					
					if (plantId != 1) {
						throw new SQLException("Unable to create asset");
					}
				}
				else
				{
					if (!mPlantItem.update(getHelper())) {
						throw new SQLException("Unable to update asset");
					}
				}
			}
			else
			{
				// The state is set before update so the stored record carries EDIT.
				mPlantItem.setChangeState(PlantStatus.EDIT);
				if (!mPlantItem.update(getHelper())) {
					throw new SQLException("Unable to update asset");
				}
			}
			
			// Reached only when the write succeeded; the cancel button finishes without a result,
			// so the caller then gets the default RESULT_CANCELED.
			setResult(RESULT_OK);
			finish();
			
		} catch (SQLException e) {
			// Database failures are rethrown unchecked, so they leave the click handler instead of
			// being reported to the user.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Hands over the item's id and the job id; the back label lets the next screen title its
	 * return to this view.
	 */
	private void plantAction() {
		Intent intent = new Intent(this, PlantActionActivity.class);
		intent.putExtra("plantId", mPlantItem.id);
		intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJobId);
		intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.plant_view));
		startActivity(intent);
	}
}
