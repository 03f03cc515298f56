/*
 * Lists one job's work schedules, with search by code or description. The job id comes from the
 * launching intent; each onResume reloads the list, which clears any search, and registers a "Data
 * Update" receiver that onPause removes. Search text reaches the adapter's Filter, which matches
 * against a snapshot of the full list on a worker thread, publishes the matches and updates the
 * subtitle count.
 */
package com.selretro.workforce.job;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.workforce.DataUpdateBroadcastReceiver;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.SearchView;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.WorkSchedule;

import java.util.ArrayList;
import java.util.List;

public class WorkScheduleListActivity extends StdActivity implements Refresh,
		Searchable  {

	protected ListView listView;
	protected View mActions = null;

	private WorkScheduleListAdapter mAdapter;

	private SearchView mSearchView;

	private int mJobId;
	
	private DataUpdateBroadcastReceiver mReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.work_schedule_list_view);
		
		mJobId = this.getIntent().getExtras()
				.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
		
		// Starts empty; refresh in onResume fills it.
		mAdapter = new WorkScheduleListAdapter(this, new ArrayList<WorkSchedule>());
		listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(mAdapter);
		
		mSearchView = (SearchView) findViewById(R.id.searchView);
		mSearchView.setSearchable(this);

		setBackButtonAndTitle(R.string.work_schedules);
	}

    @Override
    public void onResume() {
        super.onResume();
        
    	// Reloads before the receiver is registered, so the list is fresh each time the screen
    	// returns.
    	refresh();
        
        IntentFilter filter = new IntentFilter("Data Update");
        mReceiver = new DataUpdateBroadcastReceiver(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(mReceiver, filter);
        }
    }
    
    @Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
		mReceiver = null;
	}
    
    /**
     * When the job has no stored schedules and the job exists, the empty list is passed to the
     * job's setOldWorkSchedule, and that same list object is then returned.
     */
    protected List<WorkSchedule> getSearchResults() {
    	List<WorkSchedule> list = 
    			WorkSchedule.findForJobId(getHelper(), mJobId);
    	
		if (list.size() == 0) {
			JobDetails jd = JobDetails.findForId(getHelper(), mJobId);
			if (jd != null) {
				jd.setOldWorkSchedule(list);
			}
		}
		
		return list;
	}
    
    @Override
    public void refresh() {    
    	// The search box is cleared before the fresh list replaces the adapter's contents, so no
    	// stale term is applied to it.
    	mSearchView.clearSearch();

		List<WorkSchedule> list = getSearchResults();
		
		mAdapter.setSearchArrayList(list);
		
		setTheTitle();
    }
    
    public class WorkScheduleListAdapter extends BaseAdapter implements Filterable {
		/**
		 * Holds the rows currently shown, either the full list or the last filter result.
		 */
		protected List<WorkSchedule> theList;
        /**
         * Snapshot of the full list, taken on the first filter after setSearchArrayList resets it
         * to null.
         */
        protected List<WorkSchedule> originalList;
        private LayoutInflater mInflater;

		public WorkScheduleListAdapter(Context context,
				List<WorkSchedule> theList) {
			mInflater = LayoutInflater.from(context);
			this.theList = theList;
		}
        
        private Filter mFilter;

        @Override
        public Filter getFilter() {
			// One Filter is created and reused for every search.
			if (mFilter != null) return mFilter;
			Filter filter = new Filter() {

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// Runs on the UI thread; null values are replaced with an empty list so
					// getCount never sees null.
					theList = (List<WorkSchedule>) results.values;
					if (theList == null) {
						theList = new ArrayList<WorkSchedule>();
					}
					notifyDataSetChanged();
					
					WorkScheduleListActivity.this.setTheTitle();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    List<WorkSchedule> FilteredArrayNames = new ArrayList<WorkSchedule>();
                    // The copy is made only once, so later searches start from the full list
                    // rather than from the last result.
                    if (originalList == null) {
                    	originalList = new ArrayList<WorkSchedule>(theList);
                    }
                    // An empty or null term hands back the snapshot itself, not a copy.
                    if (constraint == null || constraint.length() == 0) {
                        results.count = originalList.size();
                        results.values = originalList;
                    } else {
                        // Both sides are lower-cased for a case-insensitive match; the description
                        // is tested only when the code does not match, so an item is added at most
                        // once, e.g. "pump" finds description "Pump service".
                        constraint = constraint.toString().toLowerCase();
                        // search the full list so a shortened term widens the results again
                        for (int i = 0; i < originalList.size(); i++) {
                            WorkSchedule dataNames = originalList.get(i);
                            // getCode and getDescription must not return null here.
                            if (dataNames.getCode().toLowerCase().contains(
                                    constraint.toString())) {
                            	FilteredArrayNames.add(dataNames);
                            }
                            else if (dataNames.getDescription().toLowerCase().contains(
                                    constraint.toString())) {
                            	FilteredArrayNames.add(dataNames);
                            }
                        }
                        results.count = FilteredArrayNames.size();
                        results.values = FilteredArrayNames;
                    }
                    return results;
				}
			};

			return mFilter = filter;
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;

            if (convertView == null) {
                // Inflated without a parent; the holder is stored in the tag so recycled rows skip
                // the findViewById lookups.
                convertView = mInflater.inflate(R.layout.work_schedule_list_row, null);
                holder = new ViewHolder();
                
                holder.txt1 = (TextView) convertView.findViewById(R.id.txt1);
                holder.txt2 = (TextView) convertView.findViewById(R.id.txt2);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            if (position != -1) {
            	WorkSchedule ws = theList.get(position);
                
                holder.txt1.setText(ws.code);
                holder.txt2.setText(ws.description);
            }

            return convertView;
        }
        
        public void setSearchArrayList(List<WorkSchedule> theList) {
              this.theList = theList;
              // Clearing the snapshot makes the next search copy this new list.
              this.originalList = null;
              this.notifyDataSetChanged();
        }

		@Override
		public int getCount() {
			return theList.size();
		}

		@Override
		public Object getItem(int position) {
			return theList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id.
			return position;
		}
    }
    
	@Override
	public void filter(CharSequence cs) {
		mAdapter.getFilter().filter(cs);
	}

	@Override
	public void setTheTitle() {
		// Counts the rows currently shown, so with 3 of 10 matching the subtitle ends in "(3)".
		int n = mAdapter.getCount();
		this.setSubTitle(getString(R.string.work_schedule_list)+" ("+n+")");
	}

    private static class ViewHolder {
    	TextView txt1, txt2;
    }
}
