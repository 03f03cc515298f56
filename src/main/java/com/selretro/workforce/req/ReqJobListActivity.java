/*
 * Shows the jobs found for stage 2 of the REQ stage group in a searchable list, and tapping a row
 * opens that job in ReqJobActivity. A long press toggles the row's action area, and mActions
 * records the one row whose actions are open so that a tap or another long press can close it
 * first. The list is reloaded on every resume. A receiver for "Data Update" broadcasts is
 * registered only between onResume and onPause. The search view filters through the adapter, and
 * the subtitle shows the adapter's count.
 */
package com.selretro.workforce.req;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.selretro.workforce.DataUpdateBroadcastReceiver;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.SearchView;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.WorkforceDataType;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.job.Actionable;
import com.selretro.workforce.job.JobListAdapter;

import java.util.List;

public class ReqJobListActivity extends StdActivity implements Refresh, Searchable, Actionable
{
    private ListView 			 mListView;
    private JobListAdapter	 	 mAdapter;
    /**
     * Action view of the row whose actions were last opened, or null; rows are told apart by
     * comparing the tags on their rlActions views, so every such view is expected to carry a
     * non-null tag.
     */
    private View 				 mActions = null;
    private SearchView			 mSearchView;
    private DataUpdateBroadcastReceiver mReceiver;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView ( R.layout.job_list );

        mAdapter = new JobListAdapter ( this, this, this );

        mListView = findViewById(R.id.listView1);
        mListView.setAdapter ( mAdapter );

        mListView.setOnItemClickListener ( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // a click that only closes the open action bar of this row does not open the job
                boolean handled = false;
                // Any open action area is hidden before the tap is handled. The job opens only if
                // the tapped row is not the one whose actions were open.
                if ( mActions != null )
                {
                    mActions.setVisibility ( View.GONE );
                    View v = view.findViewById(R.id.rlActions);
                    if ( v!=null && mActions.getTag().equals(v.getTag()) )
                        handled = true;
                    mActions = null;
                }
                if ( ! handled )
                {
                    JobDetails details = (JobDetails)mListView.getItemAtPosition(position);
                    if ( details != null )
                        viewJob ( details );
                }
            }
        });

        mListView.setOnItemLongClickListener ( new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick ( AdapterView<?> parent, View view, int position, long id )
            {
                JobDetails details = (JobDetails)mListView.getItemAtPosition(position);
                if ( details != null )
                {
                    View v = view.findViewById(R.id.rlActions);
                    if ( v==null )
                        return true;
                    // Toggles this row's actions; mActions is set to this row even when the press
                    // has just hidden them, so the next tap only clears it.
                    v.setVisibility(v.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
                    // Keeps at most one row's actions open: long-pressing row B while row A is
                    // open hides A, shows B and leaves mActions on B.
                    if ( mActions != null && ! mActions.getTag().equals(v.getTag()) )
                        mActions.setVisibility ( View.GONE );
                    mActions = v;
                }
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        mSearchView = findViewById(R.id.searchView);
        mSearchView.setSearchable(this);

        setBackButtonAndTitle(R.string.rq_job_list);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A new receiver is created on each resume and released in onPause, so it never outlives
        // the visible activity; Android 13 and later take an explicit exported flag here.
        IntentFilter intentFilter = new IntentFilter("Data Update");
        mReceiver = new DataUpdateBroadcastReceiver(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(mReceiver, intentFilter);

        // Reloading on each resume shows current data when returning from a job or another screen.
        refresh ();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    private List<JobDetails> getSearchResults ()
    {
        return JobDetails.findForStage(getHelper(),
                                        null,
                                        2, // stage number
                                        WorkforceDataType.REQ); // stage group
    }

    /*
     * Re-reads the data and refreshes the view 
     */
    @Override
    public void refresh()
    {
    	// The search text is cleared before the new list is set, so the reloaded list is not shown
    	// through the old filter.
    	mSearchView.clearSearch();
    	List<JobDetails> jobsFound = getSearchResults ();
    	mAdapter.setSearchArrayList(jobsFound);
        setTheTitle();
    }

    @Override
    public void filter(CharSequence search)
    {
    	mAdapter.getFilter().filter(search);
    }

    /*
     * Sets the title, showing how many jobs there are. 
     */
    @Override
    public void setTheTitle() 
    {
    	// Read after the list has been set, so the subtitle reflects the adapter's current
    	// contents.
    	int size = mAdapter.getCount(); 
        setSubTitle(getString(R.string.rq_job_list) + " (" + size + ")");        
    }

    @Override
    public void setActionTitle (Button button, JobDetails details)
    {
        // Every job gets the same visible "Add New" button, whatever its details.
        button.setText ( "Add New" );
        button.setVisibility ( View.VISIBLE );
    }

    @Override
    public void executeAction (JobDetails details)
    {
        // Passes the job and this list's title to ReqUtility.createAndShow.
        ReqUtility.createAndShow(this, details, getString(R.string.rq_job_list));
    }

    private void viewJob(JobDetails details)
    {
        Intent intent = new Intent(this, ReqJobActivity.class);
        // Only the job's id and this list's title go to ReqJobActivity, as extras under these
        // keys.
        intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID",    details.id);
        intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL",  getString(R.string.rq_job_list));
        startActivity(intent);
    }
}
