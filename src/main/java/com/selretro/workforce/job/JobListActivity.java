/*
 * Lists the jobs of one stage, sorted by a chosen order, with a text filter and a per-row action
 * panel. onCreate reads the stage id from the intent, wires the list to a JobListAdapter, and sets
 * up the order and stage spinners. Each spinner selection updates mJobOrder or mJobStageCode and
 * calls refresh(). refresh() queries JobDetails.findForStage, hands the rows to the adapter and
 * puts the stage and count in the subtitle. While resumed, a receiver for "Data Update" broadcasts
 * is registered. mActions tracks the one open action panel and is shared by the click, long-click
 * and back handlers.
 */
package com.selretro.workforce.job;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.selretro.workforce.App;
import com.selretro.workforce.DataUpdateBroadcastReceiver;
import com.selretro.workforce.MenuBuilder;
import com.selretro.workforce.MenuData;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.SearchView;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.Configuration;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobStage;
import com.selretro.workforce.entities.job.JobStatusProgress;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.entities.job.staticcodes.JobStageCode;
import com.selretro.workforce.job.progress.AcceptActivity;
import com.selretro.workforce.job.progress.JobProgressor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves as its own adapter's Searchable and Actionable, so the adapter calls back here for the
 * title refresh, the button labels and the button actions.
 */
public class JobListActivity extends StdActivity implements
        Refresh,
        Searchable,
        Actionable
{
	private final String LOG_TAG = getClass().getSimpleName();

	private JobListAdapter mAdapter;
    private ListView listView;
    private JobOrder 	mJobOrder;
	private JobStageCode mJobStageCode;
	private SearchView mSearchView;

	protected SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	@Override
	public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
		setContentView(R.layout.job_list);
        
        Bundle extras = getIntent().getExtras();
        // Bundle.getInt returns 0 when the key is absent, so a missing extra looks up stage id 0.
        Integer id = extras.getInt("jobStageCodeId");
        mJobStageCode = JobStageCode.findForId(getHelper(), id);
        
        // The activity is passed both as the Searchable and as the Actionable.
        mAdapter = new JobListAdapter(this, this, this);
        
        listView = (ListView) findViewById(R.id.listView1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// a click on the row whose actions are open only closes them
				boolean match = false;
				if(mActions != null){
					
					mActions.setVisibility(View.GONE);
					View newItem = view.findViewById(R.id.rlActions);
					if(newItem != null){
						// The tags are row positions set by JobListAdapter.getView, so equal tags
						// mean the tapped row is the one whose panel was open.
						if(mActions.getTag().equals(newItem.getTag())){
							match = true;
						}
					}
					mActions = null;
				}
				// A tap on a different row both closes the open panel and opens the tapped job.
				if(!match){
					JobDetails currentItem = (JobDetails)listView.getItemAtPosition(position);
					viewJob(currentItem); 
				}
			}
		});
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int position,
					long arg3) {
				JobDetails currentItem = (JobDetails)listView.getItemAtPosition(position);
				if(currentItem != null){
					showActions(currentItem, v);
				}
				// Returning true consumes the long press, so the list does not also deliver a
				// normal click for it.
				return true;
			}
        	
        });
        
		Spinner spinner = (Spinner) findViewById(R.id.spinner);
		// getOrderList() also sets mJobOrder to its first entry, so getSearchResults can read
		// mJobOrder.order before the user has picked an order.
		List<JobOrder> list = getOrderList();
		ArrayAdapter<JobOrder> orderAdapter = new ArrayAdapter<JobOrder>(
			    this, android.R.layout.simple_spinner_item, list);	
		orderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
		spinner.setAdapter(orderAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int idx,
					long arg3) {
				mJobOrder = orderAdapter.getItem(idx);
				refresh();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {		
			}
		});
	
		Spinner spnStage = (Spinner)findViewById(R.id.spnStage);
		List<JobStageCode> stages = JobStageCode.findAll(getHelper());
		final ArrayAdapter<JobStageCode> adapter = new ArrayAdapter<JobStageCode>(this, 
				android.R.layout.simple_spinner_item, 
				stages);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The "All" entry is appended after the stages loaded from the database, so it sits last
		// in the spinner.
		adapter.add(new JobStageCode("All"));
	
		spnStage.setAdapter(adapter);
		// Preselects the entry whose id equals the stage from the intent; if none matches, the
		// spinner keeps its first entry.
		for(int jStage=0; jStage<adapter.getCount();jStage++){
			JobStageCode stage = adapter.getItem(jStage);
			if(stage.id.equals(mJobStageCode.id)){
				spnStage.setSelection(jStage);
				break;
			}
		}
		spnStage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int idx, long arg3) {
				mJobStageCode = adapter.getItem(idx);
				// An entry that is not valid clears the stage to null. findForStage receives that
				// null, and getTheTitle shows it as "All".
				if(!mJobStageCode.isValid()){
					mJobStageCode = null;
				}
				refresh();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
		mSearchView = (SearchView) findViewById(R.id.searchView);
		mSearchView.setSearchable(this);
		
		setBackButtonAndTitle(R.string.jb_job_list);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Reloads on every resume, so changes made in activities started from this list show on
		// return.
		refresh();
		
		IntentFilter updateFilter = new IntentFilter("Data Update");
        mReceiver =  new DataUpdateBroadcastReceiver(this);
		
        // The registerReceiver overload taking an export flag exists only from API 33, hence the
        // version check; RECEIVER_EXPORTED lets broadcasts from other apps reach this receiver.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(mReceiver, updateFilter, RECEIVER_EXPORTED);
	    } else {
			registerReceiver(mReceiver, updateFilter);
        }
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		// Pairs with the registration in onResume; a new receiver is created on each resume.
		unregisterReceiver(mReceiver);
        mReceiver = null;
	}
	
	private List<JobDetails> getSearchResults(){
		// mJobStageCode may be null here, meaning no stage filter was chosen.
		return JobDetails.findForStage(
				getHelper(), 
				mJobStageCode,
				mJobOrder.order);
	}
	
	public void refresh() {
		List<JobDetails> results = null;
		// Clears the search text before the list is replaced, so no old query stays shown over the
		// new unfiltered rows.
		mSearchView.clearSearch();
		results = getSearchResults();
		
		// setSearchArrayList also drops the adapter's filter snapshot, so later searches run over
		// these new results.
		mAdapter.setSearchArrayList(results);
		setTheTitle();
	}
	
	public void filter(CharSequence s){
		mAdapter.getFilter().filter(s);

	}

	private void viewJob(JobDetails item){
		Intent action = new Intent();
		
		// The target action string comes from App, and the current title is passed so the next
		// screen can label its back button.
		action.setAction( ((App)getApplicationContext()).getJobActivity() );
		String title = getTheTitle();
		
      	action.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", item.id);
      	action.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", title);
      	
      	// The job screen is started only when isIntentAvailable reports true; otherwise the tap
      	// does nothing.
      	if(isIntentAvailable(this, action)){
      		startActivity(action);
      	}
	}
	
	@Override
	public void setActionTitle(Button theAction, JobDetails forJob) {
		int visible = View.GONE;
		if(forJob.isRecalled()){
			theAction.setText("Confirm");
			visible = View.VISIBLE;
		} else {
			theAction.setText("Accept");
			if(!forJob.isComplete()){
				if(forJob.isReceived()){
					visible = View.VISIBLE;
				}
			}
		}
		theAction.setVisibility(visible);
	}

	@Override
	public void executeAction(JobDetails forJob) {
		if(forJob.isRecalled()){
			JobProgressor progressor = new JobProgressor(this);
			JobStatusProgress progress = new JobStatusProgress();
			progress.jobDetails = forJob;
			progress.progressDate = new Date();
			// The refresh happens only when the recall succeeds, so the list is reloaded only
			// after the job's status has changed.
			boolean recalled = progressor.executeRecall(progress);
			if(recalled){
				refresh();
			}
		} else {
			Intent intent = new Intent(this, AcceptActivity.class);
			intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", forJob.id);
			startActivity(intent);
		}
	}
	
	private View mActions = null;
	private void showActions(JobDetails item, View view){
		// Opens the panel only for jobs whose action button setActionTitle makes visible.
		if(item.isRecalled() || (!item.isComplete() && item.isReceived())){
			View actions = view.findViewById(R.id.rlActions);
			if(actions != null){
				int visible = View.VISIBLE;
				// A second long press on the same row closes its panel.
				if(actions.getVisibility() == View.VISIBLE){
					visible = View.GONE;
				}
				actions.setVisibility(visible);
				if(mActions != null){
					// Hides the previously open panel when it belongs to another row, so at most
					// one panel shows at a time.
					if(!mActions.getTag().equals(actions.getTag())){
						mActions.setVisibility(View.GONE);
					}
				}
				mActions = actions;
			}
		}
	}
	
	/**
	 * desc is what the spinner shows through toString(); order is the value passed to
	 * findForStage.
	 */
	private class JobOrder {
		String desc;
		Integer order;
		@Override
		public String toString(){
			return desc;
		}
	}
	
	private String getTheTitle(){
		String lblJobStage = "All";
		if(mJobStageCode != null){
			lblJobStage = mJobStageCode.description;

			// On narrow screens the WIP stage is shortened: at an mWidth of 320 it shows "WIP",
			// while at 321 it shows the stage's full description.
			if(mWidth <= 320){
				if(JobStage.getValue(mJobStageCode.code) == JobStage.WIP){
					lblJobStage = "WIP";
				}
			}
		}
		return lblJobStage;
	}
	
	public void setTheTitle(){
		// Uses the adapter's count, which reflects any active filter; the adapter calls this after
		// each filter pass. With 12 rows and no stage chosen, the subtitle reads "All (12)".
		int count = mAdapter.getCount();
		setSubTitle(getTheTitle()+ " (" + count + ")");
	}
	
    /**
     * Builds the three sort choices with order values 1, 2 and 3. Only the label of the first
     * depends on app.isVixen().
     */
    public List<JobOrder> getOrderList(){
    	App app = (App)getApplicationContext();
        List<JobOrder> orderList = new ArrayList<JobOrder>();
        
        JobOrder jo = new JobOrder();
        jo.order = 1;
        if(app.isVixen()) {
			jo.desc = getString(R.string.job_date);
		} else {
			jo.desc = getString(R.string.cpa_job_date);
		}
        orderList.add(jo);

        JobOrder joNumber = new JobOrder();
        joNumber.order = 2;
        joNumber.desc = "Job Number";
        orderList.add(joNumber);

        JobOrder joLocation = new JobOrder();
        joLocation.order = 3;
        joLocation.desc = "Location";
        orderList.add(joLocation);

        // ordering by job date is the default
        mJobOrder = jo;
        return orderList;
    }

	@Override
	public void onBackPressed() {
		// The first back press closes an open action panel; only a back press with no panel open
		// finishes the activity.
		if(mActions != null){
			mActions.setVisibility(View.GONE);
			mActions = null;
		} else {
			finish();
		}
	}

	@SuppressWarnings("unused")
	private boolean checkCloud(){
		Configuration cUrl = Configuration.findForProperty(getHelper(), "causeway.cloud.url");
		Configuration cSchema = Configuration.findForProperty(getHelper(), "causeway.cloud.schema");
		
		if(cUrl == null){
			Log.e("StdActivity", "causeway.cloud has not been configured");
			return false;
		}
		if(cUrl.value.trim().equals("")) {
			Log.e("StdActivity", "causeway.cloud has not been configured");
			return false;
		}
		if(cSchema == null){
			Log.e("StdActivity", "causeway.cloud.schema has not been configured");
			return false;
		}
		if(cSchema.value.trim().equals("")) {
			Log.e("StdActivity", "causeway.cloud.schema has not been configured");
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void buildMenu(){
		// The create-job items are appended to the current menu list before super.buildMenu()
		// runs, and only when job creation is allowed.
		if(JobPropertyCode.allowJobCreation(getHelper())){
			List<MenuData> jsonMenuData = MenuBuilder.inflate(this, R.menu.job_list_menu);
			List<MenuData> menuData = mMenuAdapter.getCurrentMenuList();
			for(int i=0; i<jsonMenuData.size(); i++){
				MenuData listItem = jsonMenuData.get(i);
				menuData.add(listItem);
			}
			mMenuAdapter.setCurrentMenuList(menuData);
		}
		super.buildMenu();
	}
	
	@Override
	protected void onMenuOptionSelected(MenuData data){
		if(data.id == R.id.itemCreateJob) {
			Intent createJob = new Intent(this, CreateJobActivity.class);
			createJob.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getTheTitle());
			startActivity(createJob);
		}
		
		// super handles every option as well, including create-job.
		super.onMenuOptionSelected(data);
	}
	
	/**
	 * Null while the activity is paused.
	 */
	private DataUpdateBroadcastReceiver mReceiver;

}
