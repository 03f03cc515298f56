package com.selretro.workforce.dynamic.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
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

	private static final String DATE = "date";
	private DateDialogFragmentListener mListener;

	/** The date goes in the arguments, so a fragment recreated after a rotation opens on it too. */
	public static DateDialogFragment newInstance(Date date) {
		DateDialogFragment fragment = new DateDialogFragment();
		Bundle args = new Bundle();
		if (date != null)
			args.putLong(DATE, date.getTime());
		fragment.setArguments(args);
		return fragment;
	}

	public void setDateDialogFragmentListener(DateDialogFragmentListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar calendar = Calendar.getInstance();
		if (getArguments().containsKey(DATE))
			calendar.setTimeInMillis(getArguments().getLong(DATE));
		return new DatePickerDialog(getActivity(), R.style.MyPickerTheme, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar cal = Calendar.getInstance();
				cal.set(year, monthOfYear, dayOfMonth);
				if (mListener != null)
					mListener.dateDialogFragmentDateSet(cal);
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}
}
