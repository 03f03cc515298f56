/*
 * Builds one new timesheet entry for the timesheet whose id arrives in the intent, and saves it.
 * The job comes either from a job-details id passed in, or from a radio choice that opens
 * JobLookupActivity or ManualJobActivity; both return through onActivityResult under one request
 * code. The pay code spinner decides whether the entry records a start and end time, picked with
 * TimePickerDialog for today's date, or a money value, and it shows or hides the matching panel.
 * Save validates the fields in a fixed order and fills the entry for the mode in use. It then
 * creates the entry in a transaction, asking a team lead whether to include the team, and finishes
 * with RESULT_OK only if the create succeeds.
 */
package com.selretro.workforce.timesheet;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.entities.timesheet.Timesheet;
import com.selretro.workforce.entities.timesheet.TimesheetEntry;
import com.selretro.workforce.entities.timesheet.staticcodes.PayCode;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.Period;

public class TimesheetEntryAddForJobActivity extends StdActivity {


    private final String LOG_TAG = getClass().getSimpleName();
    /**
     * Minimum length of the comment text that allowUpdate accepts.
     */
    private final int MIN_COMMENTS = 1;
    /**
     * One request code serves both the lookup and the manual activity, since both return the same
     * three extras.
     */
    private final int JOB_LOOKUP = 0;

    private RelativeLayout mTitleView;
    private RelativeLayout mTimeView;
    private RelativeLayout mValueView;
    private TextView mTxtTypeTitle;

    private RadioGroup mRdgrpJobType;
    private EditText mEdtValue;
    private EditText mEdtComments;
    private Spinner mSpnRate;


    private TextView mTxtJobNo;
    private TextView mTxtDesc;
    private TextView mTxtStart;
    private TextView mTxtEnd;
    private TextView mTxtTimeTotal;
    /**
     * Besides showing the site, this label's text is copied into the entry's address when saving,
     * so whatever setSite writes here gets stored.
     */
    TextView mTxtSite;

    /**
     * Both hold today's date with a chosen hour and minute and zero seconds, so start and end
     * always share a date.
     */
    private DateTime mStart;
    private DateTime mEnd;

    /**
     * US symbols keep the decimal separator a dot whatever the device locale. With no grouping,
     * 1234.5 formats as "1234.50".
     */
    private DecimalFormat df = new DecimalFormat("###0.00", new DecimalFormatSymbols(Locale.US));
    /**
     * 24-hour clock labels, for example 14:05.
     */
    private SimpleDateFormat mSdf = new SimpleDateFormat("HH:mm");

    private Timesheet mTimesheet;
    private TimesheetEntry mTimesheetEntry;
    /**
     * When true, an end time equal to the start time is accepted, giving a 0:00 entry.
     */
    private boolean mAllowZeroEntries = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timesheet_entry_add_for_job);
        // Only the exact string "true" enables zero entries; a missing property falls back to
        // "false".
        mAllowZeroEntries = (JobPropertyCode.getProperty(getHelper(),"timesheet.allow.zero.entries","false").equals("true"));
        Bundle intentExtras = getIntent().getExtras();
        int timesheetId = intentExtras.getInt("com.selretro.workforce.intent.extra.TIMESHEET_ID");
        // -1 is the "no job given" marker and chooses which branch below runs.
        int jobId = intentExtras.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", -1);
        mTimesheet = Timesheet.findForId(getHelper(), timesheetId);
        mTimesheetEntry = new TimesheetEntry();
        mTimesheetEntry.timesheet = mTimesheet;

        mTxtJobNo = (TextView) findViewById(R.id.txtJobNo);
        mTxtDesc = (TextView) findViewById(R.id.txtDesc);
        mTxtSite = ((TextView) findViewById(R.id.txtSite));


        mTxtTimeTotal = (TextView) findViewById(R.id.txtTimeTotal);

        mTxtTypeTitle = (TextView) findViewById(R.id.txtTypeTitle);

        View rdoGrpContainer = findViewById(R.id.relativeSelectJob);

        // With a known job the chooser is hidden and the entry is filled directly from JobDetails.
        // Otherwise companyNo and jobNo stay null until a lookup returns, and allowUpdate rejects
        // the entry until then.
        if (jobId != -1) {

            rdoGrpContainer.setVisibility(View.GONE);

            JobDetails jobDetails = JobDetails.findForId(getHelper(), jobId);
            mTimesheetEntry.companyNo = jobDetails.companyNo;
            mTimesheetEntry.jobNo     = jobDetails.jobNo;
            mTimesheetEntry.description = jobDetails.description;
            mTimesheetEntry.address = jobDetails.address1;

            mTxtJobNo.setText(mTimesheetEntry.jobNo);
            mTxtDesc.setText(mTimesheetEntry.description);

            setSite();

        } else {

            rdoGrpContainer.setVisibility(View.VISIBLE);
            mRdgrpJobType = (RadioGroup) findViewById(R.id.rdgrpJobType);
            RadioButton rdoManact = (RadioButton) findViewById(R.id.radioManual);
            // The manual option can be chosen only when this property is exactly "true".
            boolean manActEnabled = JobPropertyCode.getProperty(getHelper(),"timesheet.allow.manual.jobid.input","false").equals("true");
            rdoManact.setEnabled(manActEnabled);
            mRdgrpJobType.setOnCheckedChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (checkedId == R.id.radioRemote || checkedId == R.id.radioIndirect) {
                                RadioButton checkedRadioButton = (RadioButton) findViewById(checkedId);
                                if (checkedRadioButton.isChecked()) {
                                    // Clearing the previous job before starting the lookup means a
                                    // cancelled or empty result leaves no stale job on the entry.
                                    mTimesheetEntry.companyNo = null;
                                    mTimesheetEntry.jobNo = null;
                                    mTimesheetEntry.description = null;
                                    mTimesheetEntry.address = null;

                                    mTxtJobNo.setText("");
                                    mTxtDesc.setText("");
                                    mTxtSite.setText("");

                                    Intent intent = new Intent(TimesheetEntryAddForJobActivity.this, JobLookupActivity.class);
                                    // lookup type: 0 = remote, 1 = indirect
                                    intent.putExtra("lookupType", checkedId == R.id.radioRemote ? JobLookupActivity.REMOTE_JOBS : JobLookupActivity.INDIRECT_JOBS);
                                    intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.ts_add_entry));
                                    startActivityForResult(intent, JOB_LOOKUP);
                                }
                            } else if (checkedId == R.id.radioManual) {
                                RadioButton checkedRadioButton = (RadioButton) findViewById(checkedId);
                                if (checkedRadioButton.isChecked()) {
                                    mTimesheetEntry.companyNo = null;
                                    mTimesheetEntry.jobNo = null;
                                    mTimesheetEntry.description = null;
                                    mTimesheetEntry.address = null;

                                    mTxtJobNo.setText("");
                                    mTxtDesc.setText("");
                                    mTxtSite.setText("");

                                    Intent intent = new Intent(TimesheetEntryAddForJobActivity.this, ManualJobActivity.class);
                                    intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.ts_add_entry));
                                    startActivityForResult(intent, JOB_LOOKUP);
                                }
                            }
                        }
                    }
            );

        }



        // Each time label opens a dialog keyed by its own view id, and onCreateDialog uses that id
        // to pick which time to edit. Activity.showDialog builds a dialog through onCreateDialog
        // only the first time for each id and reuses it afterwards.
        mTxtStart = (TextView) findViewById(R.id.timePickerStart);
        mTxtStart.setClickable(true);
        mTxtStart.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View view) {
                    showDialog(mTxtStart.getId());
                }
            }
        );

        mTxtEnd = (TextView) findViewById(R.id.timePickerEnd);
        mTxtEnd.setClickable(true);
        mTxtEnd.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View view) {
                    showDialog(mTxtEnd.getId());
                }
            }
        );

        mTitleView = (RelativeLayout) findViewById(R.id.relativeTitle);
        mTimeView = (RelativeLayout) findViewById(R.id.relativeTimeDetail);
        mValueView = (RelativeLayout) findViewById(R.id.relativeValueDetail);
        mEdtValue = (EditText) findViewById(R.id.edtValue);

        mEdtComments = (EditText) findViewById(R.id.edtComments);
        mSpnRate = (Spinner) findViewById(R.id.spnRate);

        /** ---------------------------------- pay code spinner -------------------------------------*/
        List<PayCode> payCodeList = PayCode.findAllInUse(getHelper());
        final ArrayAdapter<PayCode> rateAdapter = new ArrayAdapter<PayCode>(this, android.R.layout.simple_spinner_item, payCodeList);
        rateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The prompt goes at position 0 and onCreate later selects it. The listener keeps only
        // items whose isValid is true, so a prompt that is not valid leaves the entry without a
        // pay code.
        rateAdapter.insert(PayCode.forList(),0); // insert dummy entry to serve as a prompt for spinner
        mSpnRate.setAdapter(rateAdapter);
        mSpnRate.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // only a valid pay code is kept, otherwise the entry has none
                PayCode payCodeSelected = rateAdapter.getItem(position);
                // Resetting first means choosing an invalid item clears any earlier pay code, and
                // setPaymentType then hides the detail panels.
                mTimesheetEntry.payCode = null;
                if (payCodeSelected.isValid()) {
                    mTimesheetEntry.payCode = payCodeSelected;
                }
                setPaymentType();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        /** ---------------------------------- save button -------------------------------------*/
        Button sButton = (Button) findViewById(R.id.btnSave);
        sButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    allowUpdate();
                }
        });

        /** --------------------------------- cancel button ------------------------------------*/
        Button cButton = (Button) findViewById(R.id.btnCancel);
        cButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            }
        );

        setBackButtonAndTitle(R.string.add);

        /** ------------------ reset all defaults -----------------------*/

        // set default start and end time to now
        final Calendar calendar = Calendar.getInstance();
        int yy = calendar.get(Calendar.YEAR);
        int mm = calendar.get(Calendar.MONTH) + 1;
        int dd = calendar.get(Calendar.DAY_OF_MONTH);
        int hh = calendar.get(Calendar.HOUR_OF_DAY);
        int mi = calendar.get(Calendar.MINUTE);

        // Start and end both begin at the current minute, so the first total shows "Time Cannot Be
        // Zero" unless zero entries are allowed.
        mStart = new DateTime(yy,mm,dd,hh,mi,0);
        mEnd   = new DateTime(yy,mm,dd,hh,mi,0);

        mTxtTypeTitle.setText("");
        mTxtTimeTotal.setText("");
        mEdtComments.setText("");

        // The detail panels stay hidden until a pay code is chosen; setPaymentType shows them.
        mTitleView.setVisibility(View.GONE);

        mTimeView.setVisibility(View.GONE);
        mValueView.setVisibility(View.GONE);

        mSpnRate.setSelection(0);

    }


    //---------------------------------------------------------------------------------------------/
    // onActivityResult
    // ----------------
    //
    // The request code will be JOB_LOOKUP; the result carries company, job number and description
    //---------------------------------------------------------------------------------------------/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // only process if RESULT_OK
        if (resultCode == RESULT_OK) {
            // A RESULT_OK from either lookup screen fills the job from the returned extras and
            // refreshes the labels.
            switch (requestCode) {
                case JOB_LOOKUP:
                    final Bundle extras = data.getExtras();
                    // With no extras the job fields stay as the radio listener left them, all
                    // null.
                    if (extras == null) break;
                    // Bundle.getInt returns 0 when the key is absent.
                    mTimesheetEntry.companyNo = extras.getInt("companyNo");
                    mTimesheetEntry.jobNo = extras.getString("jobNo");
                    mTimesheetEntry.description = extras.getString("description");

                    mTxtJobNo.setText(mTimesheetEntry.jobNo);
                    mTxtDesc.setText(mTimesheetEntry.description);
                    // The address is not taken from the result; setSite shows a site and
                    // allowUpdate later copies that label into the entry.
                    setSite();
            }
        } else {
            // Clearing the check lets the user choose the same option again, because re-checking
            // an already checked radio button fires no change event.
            mRdgrpJobType.clearCheck();
        }

    }



    ///////////////////
    // Support methods
    ///////////////////

    private void setPaymentType() {
        // No pay code hides all three panels. A time code shows the time panel and recomputes the
        // total; any other code shows the value panel.
        if (mTimesheetEntry.payCode == null) {
            mTitleView.setVisibility(View.GONE);
            mTimeView.setVisibility(View.GONE);
            mValueView.setVisibility(View.GONE);
        } else {
            mTitleView.setVisibility(View.VISIBLE);
            if (mTimesheetEntry.payCode.isTime()) {
                mTimeView.setVisibility(View.VISIBLE);
                mValueView.setVisibility(View.GONE);
                setTime();
            } else {
                mTimeView.setVisibility(View.GONE);
                mValueView.setVisibility(View.VISIBLE);
                setValue();
            }
        }
    }

    private void setSite() {
        // Looks the job up by company and job number. With no match, for example a manually
        // entered job, the label reads "Indirect Job", and that text becomes the saved address.
        JobDetails jobDetails = JobDetails.findForCompanyAndJob(getHelper(), mTimesheetEntry.companyNo, mTimesheetEntry.jobNo);
        if (jobDetails == null) {
            mTxtSite.setText("Indirect Job");
        } else {
            mTxtSite.setText(jobDetails.address1);
        }
    }

    private void setValue() {
        mTxtTypeTitle.setText("Value");
        mTxtTimeTotal.setText("");


        // Defaulting to zero gives formatMoneyValue a value even before the user has typed one.
        if (mTimesheetEntry.moneyValue == null) mTimesheetEntry.moneyValue = BigDecimal.ZERO;
        mEdtValue.setText(mTimesheetEntry.formatMoneyValue(df));

    }

    private void setTime() {
        mTxtTypeTitle.setText("Time");

        mTxtStart.setText(mSdf.format(mStart.toDate()));
        mTxtEnd.setText(mSdf.format(mEnd.toDate()));

        // The total is shown when end is after start, or when zero entries are allowed and end
        // equals start. For example 09:00 to 10:30 gives a Period of 1 hour 30 minutes, shown as
        // "1:30". An overnight range such as 22:00 to 02:00 falls on one date, so end is before
        // start and the message is shown.
        if (mEnd.isAfter(mStart.getMillis()) || mAllowZeroEntries && !mEnd.isBefore(mStart.getMillis())) {
            Period workdur = new Interval(mStart,mEnd).toPeriod();
            String strDur = String.format("%d:%02d", workdur.getHours(), workdur.getMinutes());
            mTxtTimeTotal.setText(strDur);
        } else {
            mTxtTimeTotal.setText("Time Cannot Be Zero");
        }
    }
    /**
     * Checks type, job number, pay code and then comments, stopping at the first failure with a
     * toast. It then validates and fills either the time fields or the money value, clearing the
     * other, before saving.
     */
    private void allowUpdate() {

        boolean isAllowFlg = true;
        String strError = "";

        if (mTimesheetEntry.companyNo == null) {
            strError = "Please select a type";
            isAllowFlg = false;
        }
        if (isAllowFlg && mTimesheetEntry.jobNo == null) {
            strError = "Please select a job number";
            isAllowFlg = false;
        }
        if (isAllowFlg && mTimesheetEntry.payCode == null) {
            strError = "Please select a pay code";
            isAllowFlg = false;
        }
        if (isAllowFlg && mEdtComments.getText().length() < MIN_COMMENTS) { // comments validation
            strError = "Please enter comments";
            isAllowFlg = false;
        }

        if (!isAllowFlg) {
            CustomToast.makeText(TimesheetEntryAddForJobActivity.this, strError, Toast.LENGTH_SHORT).show();
            return;
        }

        if (mTimesheetEntry.payCode.isTime()) {
            // Same rule as the total in setTime: rejects end before start, and end equal to start
            // unless zero entries are allowed.
            if (!mEnd.isAfter(mStart.getMillis()) && ((!mAllowZeroEntries) || mEnd.isBefore(mStart.getMillis())) ) {
                CustomToast.makeText(TimesheetEntryAddForJobActivity.this, "Time cannot be zero", Toast.LENGTH_SHORT).show();
                return;
            }

            Period workTime = new Interval(mStart,mEnd).toPeriod();

            if (workTime.getHours() == 0 && workTime.getMinutes() == 0 && mAllowZeroEntries == false) {
                CustomToast.makeText(TimesheetEntryAddForJobActivity.this, "Time cannot be zero", Toast.LENGTH_SHORT).show();
                return;
            }

            // The stored duration is rebuilt from hours and minutes only; 1:30 gives 5,400,000 ms.
            Duration workHrsMinsDur = Duration.standardHours(workTime.getHours()).withDurationAdded(Duration.standardMinutes(workTime.getMinutes()),1);

            mTimesheetEntry.startTime = mStart.toDate();
            mTimesheetEntry.endTime = mEnd.toDate();
            mTimesheetEntry.userDuration = workHrsMinsDur.getMillis();
            // Only one of time or money is kept on the entry, matching the pay code's mode.
            mTimesheetEntry.moneyValue = null; // reset
        } else {
            // isValidNumber also rejects text that does not parse and values equal to zero.
            if (!isValidNumber()) { // need to perform more than a simple zero length check of edit text input field
                CustomToast.makeText(TimesheetEntryAddForJobActivity.this, "Please enter a value", Toast.LENGTH_SHORT).show();
                return;
            }
            mTimesheetEntry.userDuration = null; // reset
            mTimesheetEntry.startTime = null;
            mTimesheetEntry.endTime = null;
            // Rounds half up to two places, so "12.345" is stored as 12.35. Parsing cannot fail
            // here because isValidNumber has already parsed the same text.
            mTimesheetEntry.moneyValue = new BigDecimal(mEdtValue.getText().toString()).setScale(2,BigDecimal.ROUND_HALF_UP);
        }

        mTimesheetEntry.address = mTxtSite.getText().toString();
        // Every entry saved from this screen gets the "Manual - " prefix in front of the user's
        // comment.
        mTimesheetEntry.comment = "Manual - " + mEdtComments.getText().toString();
        mTimesheetEntry.userCreated = true;
        mTimesheetEntry.userEdited = false;

        updateEntry(getHelper());
    }

    /**
     * Returns true only when the text parses as a BigDecimal and is not zero, so "0.00" and "abc"
     * fail while negative values pass.
     */
    private boolean isValidNumber() {

        boolean retFlg = false;

        try {
            if (new BigDecimal(mEdtValue.getText().toString()).compareTo(BigDecimal.ZERO) != 0)
                retFlg = true; // has a value
        } catch (final NumberFormatException nfe) {
            // incorrect format, error
        }

        return retFlg;
    }

    /**
     * A lead with a gang is asked whether to include the team: Yes passes true and No passes false
     * to createInTransaction. The screen closes only when the create returns true, so after a
     * failed create the user stays on the form.
     */
    public void updateEntry(final DatabaseHelper helper) {
        if (mTimesheetEntry.timesheet.timesheetGang.isLeadWithGang(helper)) {
            new CustomDialog(this).setTitle("Please Confirm").setMessage("Update entry within team?")
                .setPositiveButtonKeepText("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mTimesheetEntry.createInTransaction(helper, true)) close();
                    }
                })
                .setNegativeButtonKeepText("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mTimesheetEntry.createInTransaction(helper, false)) close();
                    }
                })
                .show();
        } else {
            if (mTimesheetEntry.createInTransaction(helper, false)) close();
        }
    }

    private void close() {
        // RESULT_OK tells the caller that an entry was created; cancel and back finish without it.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The id is a time label's view id: the start label edits mStart and any other id edits mEnd.
     * The picker opens in 24-hour mode at the hour and minute currently held.
     */
    protected Dialog onCreateDialog(final int id) {

        TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The date is read again when the time is set, so the new time gets the date
                // current at that moment.
                final Calendar calendar = Calendar.getInstance();
                int yy = calendar.get(Calendar.YEAR);
                int mm = calendar.get(Calendar.MONTH) + 1;
                int dd = calendar.get(Calendar.DAY_OF_MONTH);

                if (id == mTxtStart.getId()) {
                    mStart = new DateTime(yy,mm,dd,hourOfDay,minute,0);
                } else {
                    mEnd = new DateTime(yy,mm,dd,hourOfDay,minute,0);
                }
                // Recomputes the labels and the total straight away, so an invalid range shows its
                // message before save.
                setTime();
            }
        };

        DateTime dtrTime;

        int hour, min;
        if (id == mTxtStart.getId()) {
            dtrTime = mStart;
        } else {
            dtrTime = mEnd;
        }

        hour = dtrTime.get(DateTimeFieldType.hourOfDay());
        min = dtrTime.get(DateTimeFieldType.minuteOfHour());

        return new TimePickerDialog(this, R.style.MyPickerTheme, onTimeSetListener, hour, min, true);
    }


}
