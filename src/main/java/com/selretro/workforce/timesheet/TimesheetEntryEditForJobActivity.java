/*
 * Lets a user edit one saved timesheet entry for a job. The user can change its pay code and
 * comment, plus either a start and end time range, a typed duration or a money value, depending on
 * whether the chosen pay code is a time code. onCreate loads the entry by the id passed in the
 * intent and wires the views. onResume copies the stored times into mStart and mEnd, which the
 * pickers and setTime read and write, and changing the pay code swaps the time and value panels
 * through setPaymentType. Saving runs allowUpdate, which validates, writes the fields back into
 * the entry, prefixes the comment and hands off to updateEntry to persist and close.
 */
package com.selretro.workforce.timesheet;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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

/**
 * Entries with userCreated set are edited through the start and end pickers; other entries keep
 * their loaded times and are changed only by typing a total duration.
 */
public class TimesheetEntryEditForJobActivity extends StdActivity {

	@SuppressWarnings("unused")
	private final String LOG_TAG = getClass().getSimpleName();

	private TimesheetEntry mTimesheetEntry;
	/**
	 * Read once from the job property timesheet.allow.zero.entries; true only when the stored
	 * value is exactly "true", and it lets an end equal to the start, or a typed duration of 0, be
	 * saved.
	 */
	private boolean mAllowZeroEntries;

	private TextView mTxtJobNo;
	private TextView mTxtDesc;
	private TextView mTxtTypeTitle;
	private View mTimeView;
	private View mValueView;
	private Spinner mSpnRate;
	private EditText mEdtComments;

	private TextView mTxtStart;
	private TextView mTxtEnd;
	private EditText mEdtValue;
	private EditText mTxtTimeTotal;

	/**
	 * Minimum number of comment characters; with 1, any non-empty comment passes allowUpdate.
	 */
	private final int MIN_COMMENTS = 1;
	/**
	 * Both are built with seconds set to zero, so durations derived from them come out in whole
	 * minutes; they reach the entry only when allowUpdate saves.
	 */
	private DateTime mStart; // used to store time intermediately
	private DateTime mEnd; // used to store time intermediately
	/**
	 * US symbols keep the decimal separator a point whatever the device locale, so the text shown
	 * in the value field can be parsed back by new BigDecimal in allowUpdate.
	 */
	private DecimalFormat df = new DecimalFormat("###0.00", new DecimalFormatSymbols(Locale.US));
	/**
	 * 24-hour pattern, so a time shows as 14:05 rather than 2:05 PM.
	 */
	private SimpleDateFormat mSdf = new SimpleDateFormat("HH:mm");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.timesheet_entry_edit_for_job);

		mAllowZeroEntries = JobPropertyCode.getProperty(
				getHelper(),
				"timesheet.allow.zero.entries",
				"false").equals("true");

		Bundle extras = getIntent().getExtras();
		// When the extra is missing getInt returns 0.
		int timesheetEntryId = extras.getInt("timesheetEntryId");
		mTimesheetEntry = TimesheetEntry.findForId(getHelper(), timesheetEntryId);

		mTxtJobNo = (TextView) findViewById(R.id.txtJobNo);
		mTxtDesc = (TextView) findViewById(R.id.txtDesc);
		mTxtTimeTotal = (EditText) findViewById(R.id.txtTimeTotal);
		mTxtTypeTitle = (TextView) findViewById(R.id.txtTypeTitle);

		// For user-created entries the total is derived from the pickers by setTime, so the field
		// is made read-only and blended into the background.
		if (mTimesheetEntry.userCreated) {
			// allow any time to be edited
			mTxtTimeTotal.setEnabled(false);
			mTxtTimeTotal.setBackgroundColor(Color.TRANSPARENT);
		}
		mTxtJobNo.setText(mTimesheetEntry.jobNo);
		mTxtDesc.setText(mTimesheetEntry.description);
		setSite();

		mTxtStart = (TextView) findViewById(R.id.timePickerStart);
		if (!mTimesheetEntry.userCreated) {
			// don't allow edit of times
			mTxtStart.setBackgroundColor(Color.TRANSPARENT);
		} else {
			mTxtStart.setClickable(true);
			mTxtStart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The view id doubles as the dialog id, which onCreateDialog uses to tell the
					// start picker from the end picker.
					showDialog(mTxtStart.getId());
				}
			});
		}

		mTxtEnd = (TextView) findViewById(R.id.timePickerEnd);
		if (!mTimesheetEntry.userCreated) {
			// don't allow edit of times
			mTxtEnd.setBackgroundColor(Color.TRANSPARENT);
		} else {
			mTxtEnd.setClickable(true);
			mTxtEnd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(mTxtEnd.getId());
				}
			});
		}

		mTimeView = (RelativeLayout) findViewById(R.id.relativeTimeDetail);
		mValueView = (RelativeLayout) findViewById(R.id.relativeValueDetail);
		mEdtValue = (EditText) findViewById(R.id.edtValue);
		mEdtComments = (EditText) findViewById(R.id.edtComments);
		mSpnRate = (Spinner) findViewById(R.id.spnRate);
		// setup the rate spinner
		List<PayCode> payCodes = PayCode.findAllInUse(getHelper());
		ArrayAdapter<PayCode> payCodesAdapter = new ArrayAdapter<PayCode>(this, android.R.layout.simple_spinner_item, payCodes);
		payCodesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpnRate.setAdapter(payCodesAdapter);
		// select the existing rate saved
		for (int x=0; x < mSpnRate.getAdapter().getCount(); x++) {
			if (((PayCode) mSpnRate.getAdapter().getItem(x)).id.equals(mTimesheetEntry.payCode.id)) {
				// found the right rate, select it for the spinner
				mSpnRate.setSelection(x);
				break;
			}
		}
		mSpnRate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				// Replaces the entry's pay code in memory straight away; setPaymentType then swaps
				// the panels and clears the value belonging to the other kind of entry.
				mTimesheetEntry.payCode = (PayCode) mSpnRate.getAdapter().getItem(position);
				setPaymentType();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// remove indicator of user having edited the times before displaying it
		if (    mTimesheetEntry.comment.startsWith("Manual - ")
			 || mTimesheetEntry.comment.startsWith("Edited - ")) {
			// Both prefixes are nine characters long, so cutting by the length of "Edited - "
			// strips either one; for example "Manual - late start" shows as "late start". A
			// comment that is only the prefix shows as empty.
			if (mTimesheetEntry.comment.length() > "Edited - ".length()) {
				mEdtComments
						.setText(mTimesheetEntry.comment.substring("Edited - "
								.length()));
			} else {
				mEdtComments.setText("");
			}
		} else {
			mEdtComments.setText(mTimesheetEntry.comment);
		}

		// set up button1
		Button btn = (Button) findViewById(R.id.button1);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validates and saves; the activity closes only once the update reports success.
				allowUpdate();
			}
		});
		// button2
		btn = (Button) findViewById(R.id.button2);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without saving; nothing is written to the database on this path.
				finish();
			}
		});

		setBackButtonAndTitle(R.string.edit);
	}

	private void setSite() {
		TextView mTxtSite = (TextView) findViewById(R.id.txtSite);
		// Looks up the job by company and job number only to show its first address line as the
		// site.
		JobDetails mJobDetails = JobDetails.findForCompanyAndJob(getHelper(),
				mTimesheetEntry.companyNo, mTimesheetEntry.jobNo);
		if (mJobDetails == null) {
			// no job details, so treat it as an indirect job
			mTxtSite.setText("Indirect Job");
		} else{
			// set the site to job address1
			mTxtSite.setText(mJobDetails.address1);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A time code with no saved start takes its times from mStart and mEnd, filling them with
		// defaults only if they are still null, rather than reading them from the entry.
		if (mTimesheetEntry.payCode.isTime() && mTimesheetEntry.startTime == null) {
			// time code picked but not yet saved, keep the times held on screen
			setPaymentType();
		} else if (mTimesheetEntry.payCode.isTime()) {
			mTimeView.setVisibility(View.VISIBLE);
			mValueView.setVisibility(View.GONE);
			// store times
			Calendar cal = Calendar.getInstance();
			cal.setTime(mTimesheetEntry.startTime);
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int min = cal.get(Calendar.MINUTE);
			// Calendar months run 0 to 11 while Joda months run 1 to 12, hence month + 1; seconds
			// are dropped, so a start stored at 08:15:42 becomes 08:15:00.
			mStart = new DateTime(year, month + 1, day, hour, min, 0);

			// An edited user-created entry takes its end from start plus the saved duration
			// instead of endTime; a start of 08:00 with a userDuration of 5,400,000 ms gives
			// 09:30. intValue is enough for anything up to 23:59, which is 86,340,000 ms.
			if (mTimesheetEntry.userEdited && mTimesheetEntry.userCreated) {
				cal.add(Calendar.MILLISECOND, mTimesheetEntry.userDuration
						.intValue());
			} else {
				cal.setTime(mTimesheetEntry.endTime);
			}
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			day = cal.get(Calendar.DAY_OF_MONTH);
			hour = cal.get(Calendar.HOUR_OF_DAY);
			min = cal.get(Calendar.MINUTE);
			mEnd = new DateTime(year, month + 1, day, hour, min, 0);

			setTime();
		} else {
			// money type
			mTimeView.setVisibility(View.GONE);
			mValueView.setVisibility(View.VISIBLE);
			setValue();
		}
	}

	private void setPaymentType() {
	    if (mTimesheetEntry.payCode.isTime()) { // this is a time entry
	        mTimeView.setVisibility(View.VISIBLE);
	        mValueView.setVisibility(View.GONE);
	        // mStart is null only when no time was ever loaded or picked, so times already on
	        // screen survive switching the pay code away and back.
	        if (mStart == null) {
	            // set the default start and end time
	            initTimeRange();
	        }
	        setTime();
	    }
	    else {
	        mTimeView.setVisibility(View.GONE);
	        mValueView.setVisibility(View.VISIBLE);
	        setValue();
	    }
	}

	// used to set default start and end times to the current time
	@SuppressWarnings("deprecation")
	private void initTimeRange() {
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		// The times fall on the timesheet's day; the pickers keep this date and change only hour
		// and minute.
		DateTime day = new DateTime(mTimesheetEntry.timesheet.timesheetDate);
		// Start and end begin equal, so when the total is computed from the pickers it reads "Time
		// Cannot Be Zero" until the end is moved later, or "0:00" when zero entries are allowed.
		mStart = day.withTime(hour, minute, 0, 0);
		mEnd = day.withTime(hour, minute, 0, 0);
	}

	private void setValue() {
		mTxtTypeTitle.setText("Value");
		mTxtTimeTotal.setText("");
		mTxtTimeTotal.setVisibility(View.INVISIBLE);

		// A missing value shows as zero, which isValidNumber later rejects, so the user must type
		// a non-zero amount before saving.
		if (mTimesheetEntry.moneyValue == null) {
			mTimesheetEntry.moneyValue = BigDecimal.ZERO;
		}
		mEdtValue.setText(mTimesheetEntry.formatMoneyValue(df));

        // reset user changes if value is now the selection
        mTimesheetEntry.userCreated = true;
        mTimesheetEntry.userEdited = false;
        mTimesheetEntry.userDuration = null;
	}

	private void setTime() {
		mTxtTimeTotal.setVisibility(View.VISIBLE);
		mTxtTypeTitle.setText("Time");

		mTxtStart.setText(mSdf.format(mStart.toDate()));
		mTxtEnd.setText(mSdf.format(mEnd.toDate()));
		// An entry that is not user-created but has a saved duration shows that duration instead
		// of the gap between its times; Period splits the milliseconds into hours and minutes, so
		// 5,400,000 ms displays as 1:30.
		if (mTimesheetEntry.userCreated == false
				&& mTimesheetEntry.userDuration != null) {
			Period duration = new Period(mTimesheetEntry.userDuration.longValue());
			String s = String.format("%d:%02d",
					duration.getHours(), duration.getMinutes());
			mTxtTimeTotal.setText(s);
		} else {
            // Accepts an end after the start, or an end equal to the start when zero entries are
            // allowed; an earlier end is reported as zero too. The guard also keeps Interval from
            // being built with its end before its start, which Joda rejects with an exception. For
            // example 08:00 to 16:45 displays 8:45.
            if (mEnd.isAfter(mStart.getMillis()) || (mAllowZeroEntries && !mEnd.isBefore(mStart.getMillis()))) {
                Interval i = new Interval(mStart, mEnd);
                Period p = i.toPeriod();
                String s = String.format("%d:%02d",
                        p.getHours(), p.getMinutes());
                mTxtTimeTotal.setText(s);
            } else {
                mTxtTimeTotal.setText("Time Cannot Be Zero");
            }
		}
		// reset value if time is now the selection
		mTimesheetEntry.moneyValue = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void allowUpdate() {
		boolean ok = true;
		String msg = "";
		// Length counts characters as typed, so a single space passes.
		if (mEdtComments.getText().length() < MIN_COMMENTS) {
			ok = false;
			msg = "Please enter comments";
		}

		if (!ok) {
			CustomToast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			return;
		}

		// update the timesheet entry
		if (mTimesheetEntry.payCode.isTime()) {
			if (mTimesheetEntry.userCreated) { // times are edited via the pickers

				// check valid values
				if (mEnd.isAfter(mStart.getMillis())
						|| (mAllowZeroEntries && !mEnd.isBefore(mStart.getMillis()))) {
					// ok
				} else {
					CustomToast.makeText(this, "Time cannot be zero", Toast.LENGTH_SHORT).show();
					return;
				}
				// check duration is > 0 minutes
				Interval i = new Interval(mStart, mEnd);
				Period p = i.toPeriod();
				// Only hours and minutes are checked because the times carry zero seconds; with
				// zero entries allowed, equal times pass and save a duration of 0.
				if (p.getHours() == 0 && p.getMinutes() == 0
				        && !mAllowZeroEntries) {
					CustomToast.makeText(this, "Time cannot be zero", Toast.LENGTH_SHORT).show();
					return;
				}
				// Rebuilds the duration from whole hours and minutes: 8 h 45 min gives 28,800,000
				// + 2,700,000 = 31,500,000 ms.
				Duration duration = Duration.standardHours(p.getHours());
				duration = duration.withDurationAdded(Duration
						.standardMinutes(p.getMinutes()), 1);

				// set fields that were just edited
				mTimesheetEntry.startTime = mStart.toDate();
				mTimesheetEntry.endTime = mEnd.toDate();
				mTimesheetEntry.userDuration = duration.getMillis();
				mTimesheetEntry.moneyValue = null;

			} else {
				// time entry not enabled,
                Long l = validTimeInput(mTxtTimeTotal.getText().toString());
				if (l > 0)
					mTimesheetEntry.userDuration = l;
				else if (l == 0)
				    if (!mAllowZeroEntries) {
                        CustomToast.makeText(this, "Time cannot be zero", Toast.LENGTH_SHORT).show();
                        return;
				    }
				    else
				        mTimesheetEntry.userDuration = l;
				else {
					CustomToast.makeText(this, "Time must be in the format "
							+ "H or H:MM or HH:MM, max value: 23 hours 59 minutes", Toast.LENGTH_SHORT).show();
					return;
				}
			}

		} else { // must be money type
			if (isValidNumber()) {
				mTimesheetEntry.userDuration = null;
				mTimesheetEntry.startTime = null;
				mTimesheetEntry.endTime = null;
				// Rounded to two places half up, so 12.345 is stored as 12.35; clearing the times
				// keeps the entry from carrying both kinds of value.
				mTimesheetEntry.moneyValue = new BigDecimal(mEdtValue.getText().toString())
						.setScale(2, BigDecimal.ROUND_HALF_UP);
			} else {
				CustomToast.makeText(this, "Please enter a value", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// userCreated may have been set by setValue after a pay code switch, so an entry that was
		// not user-created but is saved as a value entry gets the "Manual - " prefix.
		if (mTimesheetEntry.userCreated) {
			mTimesheetEntry.comment = "Manual - "
					+ mEdtComments.getText().toString();
		} else {
			mTimesheetEntry.comment = "Edited - "
					+ mEdtComments.getText().toString();
		}

        // User-created entries keep userEdited unchanged here.
        if (!mTimesheetEntry.userCreated) {
            mTimesheetEntry.userEdited = true;
        }

		// everything is ok so now commit the save of the timesheetEntry
		updateEntry();

	} //allowUpdate()

	// used to validate time input by user
	// returns the duration in milliseconds
	// -1 is invalid input
	private long validTimeInput(String duration) {
		long tt = -1;
		// An empty total falls back to the picker times; the test amounts to the end not being
		// before the start, so equal times give 0 and an earlier end leaves -1.
		if ((duration == null) || (duration.length() == 0)) {
		    // duration from times
		    if (mEnd.isAfter(mStart.getMillis()) || !mEnd.isBefore(mStart.getMillis())) {
                Interval i = new Interval(mStart, mEnd);
                Period p = i.toPeriod();
                tt = p.getHours() * 3600000L + p.getMinutes() * 60000L;
		    }
		} else {
			// look for either ":" or "."
			int dic = duration.indexOf(":");
			if (dic < 0)
				dic = duration.indexOf(".");
			if (dic == -1) {
				// nothing found,
				// so check for assume whole number of hours
				try {
					long l = Long.parseLong(duration);
					// A bare number counts as whole hours below 24: "7" gives 25,200,000 ms, while
					// "24" stays -1.
					if (l < 24)
						tt = l * 3600000;
				} catch (NumberFormatException e) {
					// leave tt equal to -1
				}
			} else if (dic == 0) {
				// assume it is plain minutes and remove formatting char
				try {
					String mins = duration.substring(dic + 1);
					// check to see if user has put "01" or "1" for one minute
					if (mins.length() == 1) {
						mins += "0";
					}
					long m = Long.parseLong(mins);
					if (m < 60)
						tt = m * 60000;
				} catch (NumberFormatException e) {
					// leave tt equal to -1
				}
			} else if (dic == 1 || dic == 2) {
				// would be "H:" or "HH:"
				try {
					// One or two hour digits come before the separator; a separator further right,
					// as in "123:00", leaves -1. For example "2:3" gives 7,200,000 + 1,800,000 =
					// 9,000,000 ms, and "12:" gives 12 hours.
					long hrs = 0;
					hrs = Long.parseLong(duration.substring(0, dic));
					if (hrs < 24)
						hrs = hrs * 3600000;
					else
						hrs = -1;
					// now check for minutes part
					long mins = 0;
					if (duration.length() > dic + 1) {
						String minsS = duration.substring(dic + 1);
						// check to see if user has put "01" or "1" for one
						// minute
						if (minsS.length() == 1) {
							minsS += "0";
						}
						mins = Long.parseLong(minsS);
						if (mins < 60)
							mins = mins * 60000;
						else
							mins = -1;
					}
					// check that both are valid
					if (hrs < 0 || mins < 0)
						tt = -1;
					else
						tt = hrs + mins;
				} catch (NumberFormatException e) {
					// leave tt equal to -1
				}
			}
		}
		return tt;
	}

	private boolean isValidNumber() {
		try {
			// Accepts any parseable non-zero number, negative amounts included; "0", "0.00" and
			// empty text all return false.
			BigDecimal i = new BigDecimal(mEdtValue.getText().toString());
			if (i.compareTo(BigDecimal.ZERO) != 0) {
				return true;
			}
		} catch (NumberFormatException e) {
			// do nothing... handle below
		}
		return false;
	}

	private void updateEntry() {
		final DatabaseHelper helper = getHelper();

		// Gang leads are asked whether the change should also apply to gang members, and the
		// answer is passed as the flag to updateInTransaction. The activity finishes only when the
		// transaction reports success; otherwise it stays open with the edits on screen.
		if (mTimesheetEntry.timesheet.timesheetGang.isLeadWithGang(helper)) {
			// gang lead may also update the gang members' entries
			new CustomDialog(this).setTitle("Please Confirm")
					.setMessage(getString(R.string.ts_update_gang_member))
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (mTimesheetEntry.updateInTransaction(
											helper, true))
										finish();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (mTimesheetEntry.updateInTransaction(
											helper, false))
										finish();
								}
							}).show();
		} else {
			// only need to update one entry
			if (mTimesheetEntry.updateInTransaction(helper, false))
				finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
			@SuppressWarnings("deprecation")
            @Override
			public void onTimeSet(TimePicker view, int selectedHour,
					int selectedMinute) {
				if (id == mTxtStart.getId()) {
                    int year = 0, month = 0, day = 0;
                    // this is because mStart or mEnd won't exist to initially get value of default time (now())
                    Calendar cal;
                    // A picked time keeps the date already held, either the timesheet day or the
                    // stored date, and replaces only hour and minute with seconds zero; if nothing
                    // is held yet, today's date is used.
                    if (mStart != null) {
                        cal = mStart.toGregorianCalendar();
                    } else {
                        cal = Calendar.getInstance();
                    }
                    year = cal.get(Calendar.YEAR);
                    month = cal.get(Calendar.MONTH);
                    day = cal.get(Calendar.DAY_OF_MONTH);
                    mStart = new DateTime(year, month + 1, day, selectedHour, selectedMinute, 0);
				} else {
                    int year = 0, month = 0, day = 0;
                    // this is because mStart or mEnd won't exist to initially get value of default time (now())
                    Calendar cal;
                    if (mEnd != null) {
                        cal = mEnd.toGregorianCalendar();
                    } else {
                        cal = Calendar.getInstance();
                    }
                    year = cal.get(Calendar.YEAR);
                    month = cal.get(Calendar.MONTH);
                    day = cal.get(Calendar.DAY_OF_MONTH);
                    mEnd = new DateTime(year, month + 1, day, selectedHour, selectedMinute, 0);
				}
				// Refreshes both time labels and the total after each pick.
				setTime();
			}
		};
		DateTime dt = null;
		if (id == mTxtStart.getId())
			dt = mStart;
		else
			dt = mEnd;
        // dt is not null here because the time panel holding these fields is only made visible in
        // the same call that fills mStart and mEnd.
        int hour = dt.get(DateTimeFieldType.hourOfDay());
        int minute = dt.get(DateTimeFieldType.minuteOfHour());
		return new TimePickerDialog(this, R.style.MyPickerTheme, timePickerListener, hour, minute, true);
	}
}
