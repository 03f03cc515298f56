/*
 * Lists outstanding project jobs and opens a selected one in ProjectActivity. The list is reloaded
 * on every resume, and typed search text is handed to the adapter's filter. A "Data Update"
 * receiver, given this activity as its Refresh target, is registered only while the activity is
 * resumed. Reloading and filtering both end by updating the subtitle with the current row count.
 */
package com.selretro.workforce.project;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selretro.workforce.DataUpdateBroadcastReceiver;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.SearchView;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.WorkforceDataType;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobStage;
import com.selretro.workforce.entities.job.staticcodes.JobStageCode;

import java.text.SimpleDateFormat;
import java.util.List;

public class ProjectListActivity extends StdActivity implements Refresh, Searchable {

	private final String TAG = this.getClass().getSimpleName();
	
	private ListView mListView; 
	private ProjectListAdapter mAdapter;
	private JobStageCode mJobStageCode;
	private SearchView mSearchView;
	protected SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	
	private DataUpdateBroadcastReceiver mReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.job_list);
	
		// The stage code is looked up once at creation, so every refresh queries the same
		// outstanding stage.
		mJobStageCode = JobStageCode.findForId(getHelper(), JobStage.getValue(JobStage.OUTSTANDING));

		mAdapter = new ProjectListAdapter(this, this);
		mListView = (ListView) findViewById(R.id.listView1);
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// getItemAtPosition reads from the adapter, so after filtering a position maps
				// into the filtered list.
				JobDetails job = (JobDetails) mListView.getItemAtPosition(position);
				viewProject(job);

			}
		});

		mSearchView = (SearchView) findViewById(R.id.searchView);
		mSearchView.setSearchable(this);
		
		setBackButtonAndTitle(R.string.pr_project_list);
		
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		refresh();
		
		IntentFilter intentFilter = new IntentFilter("Data Update");
		
		// From API 33 a receiver registered at runtime needs an explicit exported flag; older
		// versions use the two-argument call.
		int SDK_INT = Build.VERSION.SDK_INT;
		if (SDK_INT >= 33) {
			mReceiver = new DataUpdateBroadcastReceiver(this);
			registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
		} else {
			mReceiver = new DataUpdateBroadcastReceiver(this);	
			registerReceiver(mReceiver, intentFilter);
		}
	}

	@Override
	public void onPause() {

		super.onPause();
		
		// A new receiver is created on each resume, so this unregister must stay paired with it;
		// the field stays null until the next resume.
		unregisterReceiver(mReceiver);
		mReceiver = null;
				
	}
	
	private List<JobDetails> getSearchResults() {

		return JobDetails.findForStage(getHelper(), mJobStageCode, 1, WorkforceDataType.PROJECT);
		
	}
	
	@Override
	public void refresh() {

		// Clearing the search first keeps the query box in line with the fresh, unfiltered list.
		mSearchView.clearSearch();
		
		List<JobDetails> list = getSearchResults();
		mAdapter.setSearchArrayList(list);
	
		setTheTitle();
		
	}

	@Override
	public void filter(CharSequence theFilter) {

		mAdapter.getFilter().filter(theFilter);
		
	}
	
	private void viewProject(JobDetails job){

		Intent intent = new Intent(this, ProjectActivity.class);
		
		String title = getString(R.string.pr_project_list);
		intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", job.id);
		intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", title);
		
	    // The launch is skipped with no message when isIntentAvailable reports no handler.
	    if (isIntentAvailable(this, intent)) {
	    	startActivity(intent);
	    }

	}
	
	@Override
	public void setTheTitle(){
	
		// Counts the rows the adapter currently shows, filtered or not; three matches give the
		// list title followed by "(3)".
		int count = mAdapter.getCount();
		setSubTitle(getString(R.string.pr_project_list) + " (" + count + ")");
		
	}
	
}
