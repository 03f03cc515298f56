/*
 * Lets the user pick a job and returns it to the caller as an activity result. The lookupType
 * extra chooses the source: local job details, indirect job codes, or both in that order, all
 * handled through the common Job interface. The list reloads on each resume and on refresh. A tap
 * puts the company number, job number and description into the result intent with RESULT_OK and
 * closes the screen.
 */
package com.selretro.workforce.timesheet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.workforce.AbstractListAdapter;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.timesheet.staticcodes.IndirectJobCode;

import java.util.ArrayList;
import java.util.List;

public class JobLookupActivity extends StdActivity implements Refresh{

	public static final int REMOTE_JOBS = 0;
	public static final int INDIRECT_JOBS = 1;
	public static final int BOTH = 2;
	private JobLookupAdapter mAdapter;
	private ListView listView;
	private int lookUpType = REMOTE_JOBS;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_lookup_view);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Read without a null check, so the caller must supply extras; an absent key reads as 0,
		// which is REMOTE_JOBS.
		lookUpType = extras.getInt("lookupType");

		mAdapter = new JobLookupAdapter(this);			
		listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				Job job = (Job) listView.getItemAtPosition(position);
				if (job != null) {
					returnJob(job);
				}
			}
		});
		
	    // Any value other than the two named types is titled "All Jobs".
	    String title = (lookUpType == INDIRECT_JOBS ? "Indirect Jobs" : (lookUpType == REMOTE_JOBS ? "Remote Jobs" : "All Jobs")); 	
		setBackButtonAndTitle(title);
	
	}

	@Override
	public void onResume() {
		super.onResume();
		List<Job> results = getSearchResults();		
		mAdapter.setSearchArrayList(results);		
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private List<Job> getSearchResults() {
		List<Job> results = new ArrayList<Job>();

		// With BOTH, job details come first, followed by indirect codes.
		if (lookUpType == REMOTE_JOBS || lookUpType == BOTH) {
			List<JobDetails> jobs = JobDetails.findAll(getHelper());
			for (JobDetails job : jobs)
				results.add(job);
		}
		if (lookUpType == INDIRECT_JOBS || lookUpType == BOTH) {
			List<IndirectJobCode> jobs = IndirectJobCode.findAll(getHelper());
			for (IndirectJobCode indProj : jobs)
				results.add(indProj);
		}
		
		return results;
	}

	@Override
	public void refresh() {
		List<Job> results = getSearchResults();
		mAdapter.setSearchArrayList(results);
	}

	private void returnJob(Job job) {
		Intent data = new Intent();
		// Only these three fields go back to the caller; job type and address are not returned.
		data.putExtra("companyNo", job.getCompanyNo());
		data.putExtra("jobNo", job.getJobNo());
		data.putExtra("description", job.getDescription());
		setResult(RESULT_OK, data);
		finish();
	}
	
	private static class ViewHolder{
		TextView txtJobNo;
		TextView txtDescription;
		TextView txtJobType;
	}

	/**
	 * Rows show job number, description and type, using theList and mInflater inherited from the
	 * base adapter; a recycled row reuses its cached ViewHolder.
	 */
	private class JobLookupAdapter extends AbstractListAdapter<Job> {

		public JobLookupAdapter(Context context) {
			super(context, new ArrayList<Job>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.job_lookup_row, null);
				holder = new ViewHolder();
				holder.txtJobNo = (TextView) convertView.findViewById(R.id.txtJobNo);
				holder.txtDescription = (TextView) convertView.findViewById(R.id.txtDescription);
				holder.txtJobType = (TextView) convertView.findViewById(R.id.txtJobType);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (position != -1) {
				holder.txtJobNo.setText(theList.get(position).getJobNo());
				holder.txtDescription.setText(theList.get(position).getDescription());
				holder.txtJobType.setText(theList.get(position).getJobType());
			}

			return convertView;
		}
	}

}
