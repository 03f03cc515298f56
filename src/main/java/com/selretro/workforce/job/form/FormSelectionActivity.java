/*
 * Lists every form template and lets the user pick one, in one of two modes. With returnIdOnly
 * set, a tap ends the activity and hands the chosen form id back to the caller. Otherwise a tap
 * opens FormActivity for request 2, and each result reporting a sent form is recorded in
 * mFormSent. Back and the close button both go through done, which reports to the caller whether
 * any form was sent. onResume reloads the full list and clears the search, and the adapter's
 * filter calls setTheTitle back so the subtitle count follows the visible rows.
 */
package com.selretro.workforce.job.form;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.SearchView;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCode;
import com.selretro.workforce.form.FormActivity;

import java.util.ArrayList;
import java.util.List;

public class FormSelectionActivity extends StdActivity implements Refresh, Searchable {
	private final String LOG_TAG = getClass().getSimpleName();

	private FormSelectionAdapter mAdapter;

	private boolean mCloseBtn = false;
	private boolean returnIdOnly = false;
	private int mSentFormId;
	private int mJobId;
	private SearchView mSearchView;
	/**
	 * Gains one entry for each FormActivity result reporting a sent form, so a non-empty list
	 * means at least one form was sent.
	 */
	private List<Boolean> mFormSent = new ArrayList<Boolean>();
	private boolean isFormMandatory = false;
	private boolean photosRequired = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.form_selection);

		Intent iData = getIntent();
		Bundle b = iData.getExtras();
		// -1 marks the extra as absent; showForm skips the job id in that case.
		mSentFormId = b.getInt("com.selretro.workforce.intent.extra.SENT_FORM_ID", -1);

		mJobId = b.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", -1);
		
		mCloseBtn = b.getBoolean("showClose", false);

		returnIdOnly = b.getBoolean("returnIdOnly", false);
		isFormMandatory = b.getBoolean("com.selretro.workforce.intent.extra.EXTRA_FORM_MANDATORY", false);
		// A mandatory form hides the home image; back and the close button still leave through
		// done.
		if (isFormMandatory) {
			mHomeImage.setVisibility(View.INVISIBLE);
		}
		photosRequired = b.getBoolean("photosRequired", false);
		mAdapter = new FormSelectionAdapter(this, this);
		
		final ListView listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				FormDetailCode fdc = (FormDetailCode) listView.getItemAtPosition(position);

				if (fdc != null) {
					// Echoes the sent form id and photosRequired back with the chosen id, so the
					// caller can tell which sent form the choice belongs to.
					if (returnIdOnly){
						Intent data = new Intent();
						Bundle b = new Bundle();
						b.putInt("formId", fdc.id);
						b.putInt("com.selretro.workforce.intent.extra.SENT_FORM_ID", mSentFormId);
						b.putBoolean("photosRequired", photosRequired);
						data.putExtras(b);
						setResult(RESULT_OK, data);
						finish();
					}else{
						showForm(fdc);
					}

				}
			}
		});

		Button button = (Button) findViewById(R.id.btnCancel);
		if (mCloseBtn) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					done();
				}
			});
		} else {
			// Without showClose the button is hidden, leaving back as the only way out through
			// done.
			button.setVisibility(View.GONE);
		}

		mSearchView = (SearchView) findViewById(R.id.searchView);
		mSearchView.setSearchable(this);
		setBackButtonAndTitle(R.string.available_forms);
	}

	private List<FormDetailCode> getSearchResults() {
		return FormDetailCode.findAll(getHelper());
	}

	@Override
	public void refresh() {
		// The search is cleared before new data is set, so the adapter shows the whole reloaded
		// list rather than a stale filter.
		mSearchView.clearSearch();
		List<FormDetailCode> list = getSearchResults();
		mAdapter.setSearchArrayList(list);
		setTheTitle();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including on return from FormActivity, so the list and title count
		// are rebuilt each time.
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void done() {
		// In pick mode leaving without a choice is a cancel; photosRequired is still returned so
		// the caller keeps that flag.
		if (returnIdOnly){
			Intent data = new Intent();
			Bundle b = new Bundle();
			b.putBoolean("photosRequired", photosRequired);
			data.putExtras(b);
			setResult(RESULT_CANCELED, data);
			finish();
		}else{
			Bundle b = new Bundle();
			// For example, two forms sent gives a list size of 2 and sent=true; no sends gives
			// false.
			b.putBoolean("sent", (mFormSent.size() > 0) ? true : false);
			b.putBoolean("photosRequired", photosRequired);
			
			Intent data = new Intent();
			data.putExtras(b);

			setResult(RESULT_OK, data);
			finish();
		}
		

	}

	@Override
	public void onBackPressed() {
		done();
	}

	private void showForm(FormDetailCode fdc) {

		Intent intent = new Intent(this, FormActivity.class);
		if (mJobId != -1){
			intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJobId);	
		}		
		intent.putExtra("formId", fdc.id);
		intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.available_forms_short));
		// Request code 2 is the only code onActivityResult handles; any other code is logged as
		// unknown.
		startActivityForResult(intent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 2:
				if (resultCode == RESULT_OK) {
					Bundle b = data.getExtras();
					if (b != null) {
						boolean sent = b.getBoolean("sent");
						// Only true values are stored, so the list size counts the forms reported
						// as sent.
						if (sent) {
							mFormSent.add(sent);
						}
					}
				}
				break;
				
			default:
				Log.e(LOG_TAG, "Unknown Request");
				break;
		}
	}

	@Override
	public void filter(CharSequence cs) {
		mAdapter.getFilter().filter(cs);
	}

	@Override
	public void setTheTitle(){
		// Counts the adapter's current rows, so after a filter the subtitle shows the number of
		// matches.
		int count = mAdapter.getCount();
		setSubTitle(getString(R.string.available_forms) + " (" + count + ")");		
	}
}
