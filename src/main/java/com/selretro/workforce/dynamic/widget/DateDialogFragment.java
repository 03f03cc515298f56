package com.selretro.workforce.dynamic.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.selretro.workforce.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker dialog of the date fields (dynamic/widget/DateField and ndr/uiconfig/widget/DateField):
 * opens on the given date, or today when it is null, and hands the picked day to its listener.
 */
public class DateDialogFragment extends DialogFragment {

	public interface DateDialogFragmentListener {
		public void dateDialogFragmentDateSet(Calendar cal);
	}

	private Context mContext;
	private Calendar mCalendar;
	private DateDialogFragmentListener mListener;

	public static DateDialogFragment newInstance(Context context, Date date) {
		DateDialogFragment fragment = new DateDialogFragment();
		fragment.mContext = context;
		fragment.mCalendar = Calendar.getInstance();
		if (date != null)
			fragment.mCalendar.setTime(date);
		return fragment;
	}

	public void setDateDialogFragmentListener(DateDialogFragmentListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Opens on mCalendar's day; Calendar.MONTH and the picker's month are both 0-based.
		return new DatePickerDialog(mContext, R.style.MyPickerTheme, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The new calendar starts at the current time, so the picked day carries the hour
				// and minute of now, not midnight.
				Calendar cal = Calendar.getInstance();
				cal.set(year, monthOfYear, dayOfMonth);
				// Without a listener the picked date is dropped.
				if (mListener != null)
					mListener.dateDialogFragmentDateSet(cal);
			}
		}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
	}
}
