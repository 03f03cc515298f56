/*
 * Shows one site history record: job number, date, description and three text sections for
 * callout, completion and engineer notes. newInstance puts only the history id in the arguments.
 * onActivityCreated reloads the record from the database and fills the views that onCreateView
 * inflated. Three selector views act as tabs: a click selects its own selector, clears the other
 * two, shows its text section and hides the other two.
 */
package com.selretro.workforce.site;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selretro.workforce.R;
import com.selretro.workforce.WorkforceFragment;
import com.selretro.workforce.entities.site.CompletionTextHistory;
import com.selretro.workforce.entities.site.EngineerNotesHistory;
import com.selretro.workforce.entities.site.JobTextHistory;
import com.selretro.workforce.entities.site.SiteHistory;

import java.text.SimpleDateFormat;

/**
 * <p>Fragment showing a single site history record with its callout, completion and engineer notes text.
 * 
 */

public final class HistoryFragment extends WorkforceFragment
{

	/**
	 * Arguments key for the SiteHistory id; only the id travels in the bundle, so a fragment
	 * rebuilt by the system reloads the record itself.
	 */
	private static final String KEY_SITE_DETAILS_ID = "HistoryFragment:Id";
	private TextView mTxtJobNo;
	private TextView mTxtJobDate;
	private TextView mTxtJobDesc;
	private TextView mTxtCallout;
	private TextView mTxtCompletion;
	private TextView mTxtEngineer;
	private TextView mBtnCallout;
	private TextView mBtnCompletion;
	private TextView mBtnEngineer;
	/**
	 * Dates show as zero-padded day/month/four-digit year.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	public static HistoryFragment newInstance(SiteHistory history)
	{
		HistoryFragment f = new HistoryFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_SITE_DETAILS_ID, history.id);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.site_history_detail, container, false);
		mTxtJobNo = (TextView) view.findViewById(R.id.txtJobNo);
		mTxtJobDate = (TextView) view.findViewById(R.id.txtJobDate);
		mTxtJobDesc = (TextView) view.findViewById(R.id.txtJobDesc);
		mTxtCallout = (TextView) view.findViewById(R.id.txtCallout);
		mTxtCompletion = (TextView) view.findViewById(R.id.txtCompletion);
		mTxtEngineer = (TextView) view.findViewById(R.id.txtEngineer);
		mBtnCallout = (TextView) view.findViewById(R.id.btnCallout);
		mBtnCompletion = (TextView) view.findViewById(R.id.btnCompletion);
		mBtnEngineer = (TextView) view.findViewById(R.id.btnEngineer);

		mBtnCallout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mBtnCallout.setSelected(true);
				mBtnCompletion.setSelected(false);
				mBtnEngineer.setSelected(false);
				mTxtCallout.setVisibility(View.VISIBLE);
				mTxtCompletion.setVisibility(View.GONE);
				mTxtEngineer.setVisibility(View.GONE);
			}
		});
		// Only the selected state is set at start; which text section shows first is left to the
		// layout.
		mBtnCallout.setSelected(true);
		mBtnCompletion.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mBtnCompletion.setSelected(true);
				mBtnCallout.setSelected(false);
				mBtnEngineer.setSelected(false);
				mTxtCompletion.setVisibility(View.VISIBLE);
				mTxtCallout.setVisibility(View.GONE);
				mTxtEngineer.setVisibility(View.GONE);
			}
		});
		mBtnEngineer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mBtnEngineer.setSelected(true);
				mBtnCallout.setSelected(false);
				mBtnCompletion.setSelected(false);
				mTxtEngineer.setVisibility(View.VISIBLE);
				mTxtCallout.setVisibility(View.GONE);
				mTxtCompletion.setVisibility(View.GONE);
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The views are filled here rather than in onCreateView, which has already run and created
		// them.
		int historyId = getArguments().getInt(KEY_SITE_DETAILS_ID);
		SiteHistory sh = SiteHistory.findForId(getHelper(), historyId);
		mTxtJobNo.setText(sh.jobNo);
		mTxtJobDate.setText(sdf.format(sh.date));
		mTxtJobDesc.setText(sh.description);
		StringBuilder b = new StringBuilder();
		// Each line is followed by a newline, the last one included, e.g. job texts "A" and "B"
		// give "A\nB\n"; an empty list gives an empty string.
		for (JobTextHistory st : sh.getJobTextHistoryList())
		{
			b.append(st.jobText);
			b.append("\n");
		}
		mTxtCallout.setText(b.toString());
		// The one builder is reused, and clearing its length keeps the previous section's text out
		// of the next view.
		b.setLength(0);
		for (CompletionTextHistory ct : sh.getCompletionTextHistoryList())
		{
			b.append(ct.completionText);
			b.append("\n");
		}
		mTxtCompletion.setText(b.toString());
		b.setLength(0);
		for (EngineerNotesHistory en : sh.getEngineerNotesHistoryList())
		{
			b.append(en.engineerNotes);
			b.append("\n");
		}
		mTxtEngineer.setText(b.toString());
	}

}
