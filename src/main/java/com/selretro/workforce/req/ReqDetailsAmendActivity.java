/*
 * Lets the user edit a requisition's delivery address lines, postcode and required date, then
 * submit it. The requisition and job ids come from the launching intent, the fields are filled
 * from the requisition, and a date picker replaces the required date. Submit writes the entered
 * address to both the job and the requisition, marks the requisition submitted and sends it in one
 * transaction. It then returns RESULT_OK so the caller can close; Cancel closes without setting a
 * result.
 */
package com.selretro.workforce.req;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.req.ReqDetails;
import com.selretro.workforce.entities.req.ReqStatus;
import com.selretro.workforce.entities.req.staticcodes.ReqStatusCode;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;
import com.j256.ormlite.misc.TransactionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

public class ReqDetailsAmendActivity extends StdActivity {
	private final String LOG_TAG = getClass().getSimpleName();

	private EditText mEdtDel1;
	private EditText mEdtDel2;
	private EditText mEdtDel3;
	private EditText mEdtDel4;
	private EditText mEdtPostCode;
	private TextView mTvDateRequired;

	private Button mButtonSubmit;
	private Button mButtonCancel;
	public JobDetails mJobDetails;

	public ReqDetails mReqDetails;

	String dateRequiredStr;

	/**
	 * Starts as the stored required date, is replaced when the picker sets a date, and is saved on
	 * submit.
	 */
	private Date dateRequired;

	protected SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.req_detail_edit);

		mEdtDel1 = (EditText) findViewById(R.id.edtDel1);
		mEdtDel2 = (EditText) findViewById(R.id.edtDel2);
		mEdtDel3 = (EditText) findViewById(R.id.edtDel3);
		mEdtDel4 = (EditText) findViewById(R.id.edtDel4);
		mEdtPostCode = (EditText) findViewById(R.id.edtDeliveryPostCode);
		mTvDateRequired = (TextView) findViewById(R.id.edtDateRequired);

		mButtonSubmit = (Button) findViewById(R.id.btnSubmit);
		mButtonCancel = (Button) findViewById(R.id.btnCancel);

		Bundle extras = getIntent().getExtras();

		int reqId = extras.getInt("com.selretro.workforce.intent.extra.REQ_ID");
		int jobDetailId = extras.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");

		mReqDetails = ReqDetails.findForId(getHelper(), reqId);

		mJobDetails = JobDetails.findForId(getHelper(), jobDetailId);

		setBackButtonAndTitle(R.string.req_details_edit);

		mEdtDel1.setText(mReqDetails.deliveryAddress1);
		mEdtDel2.setText(mReqDetails.deliveryAddress2);
		mEdtDel3.setText(mReqDetails.deliveryAddress3);
		mEdtDel4.setText(mReqDetails.deliveryAddress4);
		mEdtPostCode.setText(mReqDetails.deliveryPostcode);

		dateRequired = this.mReqDetails.dateRequired;
		// A stored required date is needed here, since SimpleDateFormat.format throws on null.
		dateRequiredStr = sdf.format(this.mReqDetails.dateRequired);

		mTvDateRequired.setText(dateRequiredStr);

		mTvDateRequired.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The view id is used as the dialog id; onCreateDialog ignores the id and always
				// builds the date picker.
				showDialog(mTvDateRequired.getId());
			}
		});

		mButtonCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		mButtonSubmit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				sendRequisitionDetails();
			}
		});

	}

	/**
	 * Copies the edited fields into the job and saves it, then copies the job's values into the
	 * requisition along with the picked date, the submit time and SUBMITTED status. All writes and
	 * the message send share one transaction, so an exception rolls back the database changes and
	 * surfaces as a RuntimeException.
	 */
	protected void sendRequisitionDetails() {

		try {
			if (TransactionManager.callInTransaction(getHelper()
					.getConnectionSource(), new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {

					mJobDetails.address1 = mEdtDel1.getText().toString();
					mJobDetails.address2 = mEdtDel2.getText().toString();
					mJobDetails.address3 = mEdtDel3.getText().toString();
					mJobDetails.address4 = mEdtDel4.getText().toString();
					mJobDetails.postcode = mEdtPostCode.getText().toString();

					mJobDetails.update(getHelper());

					mReqDetails.deliveryAddress1 = mJobDetails.address1;
					mReqDetails.deliveryAddress2 = mJobDetails.address2;
					mReqDetails.deliveryAddress3 = mJobDetails.address3;
					mReqDetails.deliveryAddress4 = mJobDetails.address4;
					mReqDetails.deliveryPostcode = mJobDetails.postcode;
					mReqDetails.dateRequired = dateRequired;

					mReqDetails.dateSubmitted = new Date();
					mReqDetails.reqStatusCode = ReqStatusCode.find(getHelper(),
							ReqStatus.SUBMITTED);

					mReqDetails.update(getHelper());

					Message msg = createMessage(ToUser.SERVER,
							ToDestination.REQS_SERVICE);

					mReqDetails.populateMessage(msg);
					sendMessage(msg);

					return true;
				}
			})) {

				CustomToast.makeText(ReqDetailsAmendActivity.this,
						"Requisition submitted", Toast.LENGTH_SHORT).show();
				// RESULT_OK tells the launching requisition screen to close as well.
				setResult(RESULT_OK, new Intent());
				finish();
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH);
		int d = c.get(Calendar.DAY_OF_MONTH);
		return new DatePickerDialog(this, R.style.MyPickerTheme,new DatePickerDialog.OnDateSetListener() {

					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						Calendar c1 = Calendar.getInstance();
						// Clearing first leaves the time fields at zero, so the stored date is
						// midnight of the chosen day. The month is zero-based: month index 2 with
						// day 9 gives the 9th of March at 00:00.
						c1.clear();
						c1.set(Calendar.YEAR, year);
						c1.set(Calendar.MONTH, monthOfYear);
						c1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						dateRequired = c1.getTime();

						mTvDateRequired.setText(sdf.format(dateRequired));

					}
				}, y, m, d);
	}

	@Override
	public void finish() {
		super.finish();

	}

}
