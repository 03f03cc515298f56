/*
 * Lists the work items of one job, opens a work item when tapped, and narrows the list with a text
 * search. refresh reloads the job's items, clears the search and hands the list to the adapter.
 * The adapter's Filter matches against the saved original list and updates the subtitle count with
 * each result. refresh runs on every resume, and a receiver for "Data Update" broadcasts can
 * trigger it while the screen is in front; the receiver is registered in onResume and unregistered
 * in onPause.
 */
package com.selretro.workforce.plant;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.workforce.DataUpdateBroadcastReceiver;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.SearchView;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.plant.WorkItem;

import java.util.ArrayList;
import java.util.List;

public class WorkItemListActivity extends StdActivity implements Refresh, Searchable {
	
	private int mJobId;
	private int mSiteId;
	private SearchView mSearchView;
	protected ListView listView;
	private WorkItemListAdapter mAdapter;
	private DataUpdateBroadcastReceiver mReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_item_list);
		
		Bundle bundle = this.getIntent().getExtras();
		mJobId = bundle.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
		mSiteId = bundle.getInt("com.selretro.workforce.intent.extra.SITE_DETAILS_ID");
		
		// Starts empty; refresh in onResume supplies the items.
		mAdapter = new WorkItemListAdapter(this, new ArrayList<WorkItem>());
		listView = (ListView) findViewById(R.id.listView1);	
		listView.setAdapter(mAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// Uses the adapter's current list, so a tap during a search opens the filtered
				// item at that position.
				WorkItem item = (WorkItem) listView.getItemAtPosition(position);
				if (item != null) {
					viewWorkItem(item);
				}
			}
		});	
		
		mSearchView = (SearchView) findViewById(R.id.searchView);
		// The search view calls back into filter with the typed text.
		mSearchView.setSearchable(this);
		
		setBackButtonAndTitle(R.string.jb_work_item_list);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refresh();
		IntentFilter filter = new IntentFilter("Data Update");
		mReceiver = new DataUpdateBroadcastReceiver(this);
        // API 33 and later take an export flag, and the receiver is registered as exported there;
        // earlier versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(this.mReceiver, filter);
        }
	}
	
	@Override
	public void  onPause() {
		super.onPause();
		// Paired with the registration in onResume, so each resume creates and registers a fresh
		// receiver.
		unregisterReceiver(mReceiver);
		mReceiver = null;
	}
	
	@Override
	public void refresh() {
		// Clearing the search first keeps the search box consistent with the full list set next.
		mSearchView.clearSearch();
		List<WorkItem> list = getSearchResults();
		mAdapter.setSearchArrayList(list);
		setTheTitle();
	}
	
	private void viewWorkItem(WorkItem item) {
		Intent intent = new Intent(this, WorkItemActivity.class);
		intent.putExtra("com.selretro.workforce.intent.extra.WORK_ITEM_ID", item.id);
		// The work item screen loads its job from this id, which is taken from the item rather
		// than from mJobId.
		intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", item.jobDetails.id);
		intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_work_item_list));
		startActivity(intent);
	}
	
	protected List<WorkItem> getSearchResults() {
		return WorkItem.findForJob(getHelper(), mJobId);
	}
	
	@Override
	public void filter(CharSequence cs) {
		mAdapter.getFilter().filter(cs);			
	}
	
	@Override
	public void setTheTitle() {
		int size = mAdapter.getCount();
		// For example, 12 rows in the adapter give the list title followed by " (12)"; during a
		// search only the matching rows are counted.
		setSubTitle(getString(R.string.jb_work_item_list) + " (" + size + ")");
	}	
	
	/**
	 * Holds theList, the rows shown, and originalList, the full set that a search filters and an
	 * empty search restores.
	 */
	public class WorkItemListAdapter extends BaseAdapter implements Filterable {

		private LayoutInflater mInflater;
		protected List<WorkItem> theList;
		protected List<WorkItem> originalList;
		
		public WorkItemListAdapter(Context context, List<WorkItem> theList) {
			mInflater = LayoutInflater.from(context);
			this.theList = theList;
		}
		
		private Filter mFilter;

		@Override
		public Filter getFilter() {
			if (mFilter != null) return mFilter;
			return mFilter = new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence s,FilterResults filterResults) {
					// An empty search restores originalList, a null result becomes an empty list,
					// and the subtitle count is redone after the list changes.
					theList = (List<WorkItem>) filterResults.values;
					if (s == null || s.length() == 0) theList = originalList;
					if (theList == null) theList = new ArrayList<WorkItem>();
					notifyDataSetChanged();
					setTheTitle();
				}

				@Override
				protected FilterResults performFiltering(CharSequence s) {
					FilterResults results = new FilterResults();
					ArrayList<WorkItem> searchList = new ArrayList<WorkItem>();

					// The original list is captured on the first filter; later refreshes
					// through setSearchArrayList replace it, so an empty search restores
					// the latest data.
					if (originalList == null) {
						originalList = new ArrayList<WorkItem>(theList);
					}
					String searchText;
					// Non-empty text keeps the items whose description or plant item description
					// contains the lowercased text.
					if (s != null && s.length() != 0) {
						// Lowercasing both sides makes the match case-insensitive, so "Pump" finds
						// "main pump check".
						searchText = s.toString().toLowerCase();
						
						// keep items matching the search text
						int count = originalList.size();
						for (int i = 0; i < count; i++) {
							WorkItem p = originalList.get(i);
							if ((p.description != null && p.description.toLowerCase().contains(searchText))
									|| (p.plantItem != null && p.plantItem.description != null
									&& p.plantItem.description.toLowerCase().contains(searchText))) {
								searchList.add(p);
							}
						}
						results.count = searchList.size();
						results.values = searchList;
					} else {
						results.count = originalList.size();
						results.values = originalList;
					}
					return results;
				}
			};
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Inflated rows keep their text and image views in a ViewHolder tag, so recycled rows
			// skip findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.work_item_list_row, null);
				holder = new ViewHolder();
				holder.txt1 = (TextView) convertView.findViewById(R.id.txt1);	
				holder.txt2 = (TextView) convertView.findViewById(R.id.txt2);	
				holder.txt3 = (TextView) convertView.findViewById(R.id.txt3);	
				holder.txt4 = (TextView) convertView.findViewById(R.id.txt4);	
				holder.img2= (ImageView) convertView.findViewById(R.id.imageStatus);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (position == -1) {
				return convertView;
			}

			WorkItem p = theList.get(position);
			holder.txt1.setText(p.description);
			holder.txt2.setText(p.plantItem.description);
			holder.txt3.setText(p.plantItem.getLocations());
			holder.txt4.setText(p.workOrder);
			holder.img2.setVisibility(View.VISIBLE);
			
			// No completion record shows a transparent icon; complete, missed and any other status
			// each get their own drawable.
			if (p.workItemComplete == null) {
				holder.img2.setImageResource(android.R.color.transparent);
			} else {
				switch(p.workItemComplete.getStatusCode()) {
					case COMPLETE:
						holder.img2.setImageResource(R.drawable.complete);
						break;
					case MISSED:
						holder.img2.setImageResource(R.drawable.warning);
						break;
					case NOT_REQUIRED:
					default:
						holder.img2.setImageResource(R.drawable.not_required);
						break;
				}
			}
			// force image to refresh 
			parent.invalidateDrawable((holder.img2.getDrawable()));
			
			return convertView;
		}
		
		/**
		 * Both lists point to the same new list, so a later empty search restores this data.
		 */
		public void setSearchArrayList(List<WorkItem> list) {
			this.theList = list;
			this.originalList = list;
			notifyDataSetChanged();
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
			// Rows are identified by position, not by work item id.
			return position;
		}
	}
	
	private static class ViewHolder {
		TextView txt1;
		TextView txt2;
		TextView txt3;
		TextView txt4;
		ImageView img2;
	}

}
