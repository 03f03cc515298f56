/*
 * An Android form that gathers a company, postcode, house number or address, contact details and a
 * description, then sends a callout creation request to the server's jobs service. Each edit to a
 * watched field runs canSubmit, which shows the submit bar only when the required fields pass.
 * Submitting goes through ask, which checks stored CREATE_CALLOUT trackers keyed by company plus
 * postcode and asks for confirmation. On confirmation, submit builds a CalloutCreate, sends it and
 * records a tracker. When started with a notification id, the form is prefilled from a stored JSON
 * script, the house number field gives way to an address field that opens a picker, and the
 * notification and script are removed.
 */
package com.selretro.workforce.job;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JsonScript;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.entities.messaging.MessageTracker;
import com.selretro.workforce.entities.xml.CalloutCreate;
import com.selretro.workforce.entities.xml.CalloutCreatePossibleAccount;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements TextWatcher so the description field can use the activity itself as its listener.
 */
public class CreateJobActivity extends StdActivity implements TextWatcher {

	private final String TAG = this.getClass().getSimpleName();
	private Spinner mSpnComp;
	private EditText mEdtPostcode;
	private EditText mEdtHouseNo;
	private EditText mEdtContactName;
	private EditText mEdtContactPhone;
	private EditText mEdtContactEmail;
	private EditText mEdtDescription;
	private EditText mEdtAddress;
	private View mSubmitView;
	/**
	 * Zero means the screen was opened normally; a positive value selects both the stored
	 * JsonScript and the notification to cancel.
	 */
	private int notificationId = 0;
	/**
	 * Shown as the address field's hint; canSubmit treats address text equal to it as no choice
	 * made.
	 */
	private String spinnerHint = "Please Select (mandatory)";
	protected ListView mListView;
	/**
	 * Addresses taken from the prefilled callout's possible accounts and handed to the address
	 * picker.
	 */
	private ArrayList<String> mAddresses = new ArrayList<String>();
	/**
	 * Request code matched in onActivityResult to recognise the picker's reply.
	 */
	private int ADDRESS_REQ = 1;
	/**
	 * Maps address text to account number; submit looks up the chosen address here to fill
	 * accountNo.
	 */
	private Map<String, String> alternativeAccounts = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_create_view);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getInt returns 0 when the key is absent, so notificationId stays 0 and normal mode
			// is used.
			notificationId = extras
					.getInt("com.selretro.workforce.intent.extra.EXTRA_CALLOUT_CREATE_NOTIFICATION_ID");
		}

		mSpnComp = (Spinner) findViewById(R.id.spnCompanyNo);
		mSpnComp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				canSubmit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		List<String> compList = new ArrayList<String>();
		// The property defaults to "1" and is split on colons, so "1:2" gives two companies and
		// "1" gives one.
		String comps = JobPropertyCode.getProperty(getHelper(),
				"workforce.company.selection", "1");
		String[] compArr = comps.split(":");
		for (String comp : compArr) {
			compList.add(comp);
		}
		// With a single company there is nothing to choose, so the spinner is hidden but its first
		// entry is still selected and sent.
		if (compList.size() == 1)
			mSpnComp.setVisibility(View.GONE);
		// the last entry is only used as the hint and is hidden by getCount()
		compList.add(this.getString(R.string.jb_create_company));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.spinner_field_std, compList) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(R.id.text1);
				if (tv.getText().equals("")) {
					// Because getCount is one short, getItem(getCount()) returns the trailing hint
					// entry; with ["1","2",hint], getCount is 2 and getItem(2) is the hint.
					tv.setHint(getItem(getCount()));
				}
				return v;
			}

			@Override
			public int getCount() {
				// Hides the trailing hint entry from both the spinner and its dropdown.
				return super.getCount() - 1;
			}

		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpnComp.setAdapter(adapter);
		mSpnComp.setSelection(0);
		mEdtPostcode = (EditText) findViewById(R.id.edtPostcode);
		mEdtPostcode.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		mEdtHouseNo = (EditText) findViewById(R.id.edtHouseNumber);
		mEdtContactName = (EditText) findViewById(R.id.edtContactName);
		mEdtContactPhone = (EditText) findViewById(R.id.edtContactPhone);
		mEdtContactEmail = (EditText) findViewById(R.id.edtContactEmail);
		mEdtAddress = (EditText) findViewById(R.id.edtAddress);
		mEdtDescription = (EditText) findViewById(R.id.edtDescription);
		// The description field uses the activity's own afterTextChanged, which also calls
		// canSubmit.
		mEdtDescription.addTextChangedListener(this);
		mEdtPostcode.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				canSubmit();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		mEdtHouseNo.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				canSubmit();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		mSubmitView = (View) findViewById(R.id.rlButtons);

		Button btn = (Button) findViewById(R.id.btnSubmit);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CreateJobActivity.this.ask();
			}
		});

		// Prefill mode hides the house number field inside setupFromNotification; normal mode
		// hides the address field instead.
		if (notificationId > 0) {
			setupFromNotification();
		} else {
			mEdtAddress.setVisibility(View.GONE);
		}

		// The bar starts hidden, even after prefilling, until a later canSubmit call shows it.
		mSubmitView.setVisibility(View.GONE);

		setBackButtonAndTitle(R.string.jb_create_job);
	}

	/**
	 * The keyword is the company plus the postcode, e.g. "2" and "AB12CD" give "2AB12CD", the same
	 * form storeSentMessage writes; a match with status 1 gets the stronger warning, and either
	 * dialog's Yes calls submit.
	 */
	protected void ask() {
		String ref = (String) mSpnComp.getSelectedItem()
				+ mEdtPostcode.getText().toString();
		List<MessageTracker> trackers = MessageTracker
				.findForMsgTypeKeywordAndStatus(getHelper(),
						"CREATE_CALLOUT", ref, 1);
		if (trackers.size() > 0) {
			new CustomDialog(this)
					.setTitle("Please Confirm")
					.setMessageKeepCase(
							"A job has already been created for this postcode. Do you wish to create another job?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									submit();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		} else {
			new CustomDialog(this)
					.setTitle("Please Confirm")
					.setMessage("Submit New Callout?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									submit();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		}
	}

	/**
	 * Any failure, such as Integer.valueOf throwing on a non-numeric company entry, is caught
	 * below; the message is shown in a toast and the screen stays open.
	 */
	private void submit() {
		try {
			CalloutCreate createCallout = new CalloutCreate();
			createCallout.companyNo = Integer.valueOf((String) mSpnComp
					.getSelectedItem());
			// A visible house number means normal mode; otherwise the chosen address stands in as
			// houseNo, and its account comes from alternativeAccounts, giving null for text not in
			// the map.
			if (mEdtHouseNo.getVisibility() == View.VISIBLE) {
				createCallout.houseNo = mEdtHouseNo.getText().toString();
			} else {
				createCallout.houseNo = mEdtAddress.getText().toString();
				createCallout.accountNo = alternativeAccounts.get(createCallout.houseNo);
			}
			createCallout.contactName = mEdtContactName.getText().toString();
			createCallout.contactPhone = mEdtContactPhone.getText().toString();
			createCallout.contactEmail = mEdtContactEmail.getText().toString();
			createCallout.description = mEdtDescription.getText().toString();
			createCallout.postCode = mEdtPostcode.getText().toString();
			Message msg = this.createMessage(ToUser.SERVER,
					ToDestination.JOBS_SERVICE);
			createCallout.populateMessage(msg);
			sendMessage(msg);
			// Recorded after sending so that a later ask for the same company and postcode warns
			// about the earlier request.
			storeSentMessage((String) mSpnComp.getSelectedItem(), mEdtPostcode
					.getText().toString());
			CustomToast
					.makeTextKeepCase(
							this,
							"Callout creation request sent.  You will receive a callout job for this property shortly.",
							Toast.LENGTH_SHORT).show();
			// Reached only when sending succeeded; the screen closes.
			finish();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			CustomToast.makeTextKeepCase(this, e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A failed save is only logged, since the message has already gone out.
	 */
	private void storeSentMessage(String companyNo, String postcode) {
		String keyword = companyNo + postcode;
		MessageTracker tracker = new MessageTracker();
		tracker.keyword = keyword;
		tracker.msgType = "CREATE_CALLOUT";
		tracker.status = MessageTracker.STATUS_SENT;
		tracker.setSentDate(new Timestamp(System.currentTimeMillis()));
		try {
			tracker.create(getHelper());
		} catch (SQLException sqle) {
			Log.e(TAG,
					"ERROR: failed to create MessageTracker record for CREATE_CALLOUT - "
							+ keyword + ": " + sqle.getMessage());
		}
	}

	/**
	 * Checks run in order (house number or address, company, description, postcode), and once one
	 * fails the rest are skipped.
	 */
	private void canSubmit() {
		boolean enabled = true;
		String hse = "";
		if (mEdtHouseNo.getVisibility() == View.VISIBLE) {
			hse = mEdtHouseNo.getText().toString().trim();
			if (hse.equals("")) {
				enabled = false;
			}
		} else {
			// In prefill mode the address field has no text watcher, so this branch is reached
			// through other fields' listeners and onActivityResult.
			hse = mEdtAddress.getText().toString();
			// The address field shows the hint until an address is returned, so empty text or
			// text matching the hint is treated as nothing chosen.
			if (hse == null || hse.trim().equals("") || hse.equals(spinnerHint)) {
				enabled = false;
			}
		}
		if (enabled) {
			// INVALID_POSITION means the spinner has no selection.
			if (mSpnComp.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
				enabled = false;
			} else {
				String comp = (String) mSpnComp.getSelectedItem();
				if (comp.equals("")) {
					enabled = false;
				}
			}
		}

		if (enabled) {
			String descr = mEdtDescription.getText().toString().trim();
			if (descr.equals("")) {
				enabled = false;
			}
		}
		if (enabled) {
			String pc = mEdtPostcode.getText().toString().trim();
			// The trimmed postcode needs at least six characters: "AB1 2C" passes, while "AB12C"
			// fails.
			if (pc.length() < 6) {
				enabled = false;
			}
		}

		mSubmitView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * Runs canSubmit on every result, including cancellation, because setting the address text
	 * does not trigger a watcher.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				if (requestCode == ADDRESS_REQ) {
					String address = extras.getString("address");
					mEdtAddress.setText(address);
				}
			}
		}
		canSubmit();
	}

	@Override
	public void afterTextChanged(Editable s) {
		canSubmit();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Hiding the house number field switches canSubmit and submit onto the address path.
	 */
	private void setupFromNotification() {
		mEdtHouseNo.setVisibility(View.GONE);
		JsonScript script = JsonScript.findForId(getHelper(), notificationId);
		String jsonString = script.jsonScript;
		ObjectMapper openWaysMapper = new ObjectMapper();
		try {
			CalloutCreate callout = openWaysMapper.readValue(jsonString,
					CalloutCreate.class);
			// Matches the stored company number as a string against the visible entries; if none
			// matches, the earlier selection of entry 0 is kept.
			for (int i = 0; i < mSpnComp.getAdapter().getCount(); i++) {
				if (((String) mSpnComp.getAdapter().getItem(i))
						.equals(String.valueOf(callout.companyNo))) {
					mSpnComp.setSelection(i);
					break;
				}
			}
			mEdtPostcode.setText(callout.postCode);
			// Contact fields are only overwritten when the stored value is non-empty, leaving any
			// existing text otherwise.
			if (callout.contactName != null && callout.contactName.length() > 0)
				mEdtContactName.setText(callout.contactName);
			if (callout.contactPhone != null
					&& callout.contactPhone.length() > 0)
				mEdtContactPhone.setText(callout.contactPhone);
			if (callout.contactEmail != null
					&& callout.contactEmail.length() > 0)
				mEdtContactEmail.setText(callout.contactEmail);
			mEdtDescription.setText(callout.description);
			List<CalloutCreatePossibleAccount> accts = callout.possibleAccounts;
			alternativeAccounts.clear();
			// An empty address maps to an empty account number.
			alternativeAccounts.put("", "");
			for (CalloutCreatePossibleAccount a : accts) {
				mAddresses.add(a.getAddress());
				alternativeAccounts.put(a.getAddress(), a.getAccountNo());
			}
			mEdtAddress = (EditText) findViewById(R.id.edtAddress);
			// The hint doubles as the no-choice marker checked in canSubmit.
			mEdtAddress.setHint(spinnerHint);
			// Tapping the address field opens the picker rather than relying on typing.
			mEdtAddress.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					chooseAddress();
				}
			});
			// Reached only after a successful parse; parse failures are logged and leave the
			// notification and script in place.
			cancelNotification(script);
		} catch (JsonParseException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (JsonMappingException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}

	}

	/**
	 * Passes the collected addresses to the picker; its reply arrives in onActivityResult under
	 * ADDRESS_REQ.
	 */
	private void chooseAddress() {
		Intent intent = new Intent(this, CreateJobAddressSelectActivity.class);
		intent.putExtra(
				"com.selretro.workforce.intent.extra.EXTRA_CALLOUT_CREATE_ADDRESS_LIST",
				mAddresses);
		startActivityForResult(intent, ADDRESS_REQ);
	}

	/** Cancels the currently showing notice. */
	public void cancelNotification(JsonScript script) {
		// notificationId serves both as the notification's id and, via setupFromNotification, as
		// the script's id.
		NotificationManager nm = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Dismiss the notification from the notification area.
		nm.cancel(notificationId);

		// A failed delete is only logged; the notification has already been dismissed.
		try {
			script.delete(getHelper());
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}

	}
}
