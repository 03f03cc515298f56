/*
 * Lists the schedule-of-rate entries recorded against one job, narrowed by a status spinner and a
 * free-text search, and lets the user open, add or delete entries. onCreate reads the job id and
 * short code id from the intent extras, loads the job, and wires the list, spinner, search view
 * and add action. getFilterList must run before getSearchResults, because it sets mEntryFilter,
 * which the status loop reads. refresh and onResume reload rows from the database through
 * getSearchResults into the adapter; the adapter's Filter then narrows that set by search text and
 * updates the subtitle count. mActions holds the one row action panel currently shown, and the
 * click, long-click and back handlers share it.
 */
package com.selretro.workforce.job.sors;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selretro.workforce.AutoResizeTextView;
import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.DataUpdateBroadcastReceiver;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.SearchView;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobSchedOfRate;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the Refresh passed to the DataUpdateBroadcastReceiver built in onResume, and as the
 * Searchable passed to the SearchView.
 */
public class JobSorListActivity extends StdActivity implements Refresh, Searchable {
	
	final private String LOG_TAG = getClass().getSimpleName();

	private JobSorListAdapter mAdapter;
	
	protected 		ListView 					mListView;
	private DataUpdateBroadcastReceiver mReceiver;
	
	private Integer mJobId;
	private Integer mShortCodeId;
	private String	mStatusCode = null;
	private SearchView mSearchView;

	private EntryFilter		mEntryFilter;
	/**
	 * Status codes stored in EntryFilter.filter; getSearchResults treats any value other than
	 * COMPLETED, NOT_REQUIRED or OUTSTANDING like ALL and keeps every row.
	 */
	private static final int ALL 			= 0;
	private static final int COMPLETED 		= 1;
	private static final int NOT_REQUIRED 	= 2;
	private static final int OUTSTANDING 	= 3;
	private JobDetails mJob;
	/**
	 * The row action panel (rlActions) opened by the last long press, or null; its tag is the row
	 * position set in getView, which tells whether a later tap hit the same row.
	 */
	private View			mActions = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_sor_list);
		
		Bundle bundle = getIntent().getExtras();
		// Bundle.getInt yields 0 when the extra is absent, so the job lookup then uses id 0.
		mJobId = bundle.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
		mShortCodeId = bundle.getInt("shortCodeId");
		mStatusCode  = bundle.getString("statusCode");
		
		mJob = JobDetails.findForId(getHelper(), mJobId);
		
		mAdapter = new JobSorListAdapter(this, new ArrayList<JobSchedOfRate>());
		
		mListView = (ListView) findViewById(R.id.listView1);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view,
	                int position, long id) {
	        	// A tap first closes any open action panel. If the tapped row owns that panel, the
	        	// tap only closes it; otherwise the entry opens for editing, unless the job is
	        	// complete.
	        	boolean myActions = false;
	        	
	        	if (mActions != null) {
	        		mActions.setVisibility(View.GONE);
	        		/*
	        		 * was 'my' actions panel? then just hide
	        		 */
	        		View chckActions = view.findViewById(R.id.rlActions);
	        		// Tags are boxed Integer positions, so equals compares values; e.g. with the
	        		// panel open on row 3, a tap on row 3 sets myActions and no editor opens,
	        		// while a tap on row 5 opens row 5's entry.
	        		if (chckActions != null && mActions.getTag().equals(chckActions.getTag())) {
	        			myActions = true;
	        		}
	        		mActions = null;
	        	}
	        	if (!myActions) {
	        		JobSchedOfRate schedOfRate = (JobSchedOfRate)mListView.getItemAtPosition(position);	        	
	        		if (!mJob.isComplete()) editEntry(schedOfRate);
	        	}
	        }  
	    });
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long rowid) {
				
					// Toggles this row's panel, hides a panel left open on a different row, then
					// remembers this one; returning true consumes the long press so no ordinary
					// click follows it.
					View actions = v.findViewById(R.id.rlActions);
					if (actions == null) return true;
					int vis = actions.getVisibility();
					actions.setVisibility(vis == View.VISIBLE ? View.GONE : View.VISIBLE);
					
					if (mActions != null) {
						if (!mActions.getTag().equals(actions.getTag())) {
							mActions.setVisibility(View.GONE);
						}
					}
					mActions = actions;
					/*
					 * true as I am handling
					 */
					return true;
				}
		});

		Spinner spinner = (Spinner) findViewById(R.id.spnStatus);
		
		List<EntryFilter> filterList = getFilterList();
		
		// Only the collapsed spinner view is overridden to draw white text; drop-down rows keep
		// the styling of simple_spinner_dropdown_item.
		final ArrayAdapter<EntryFilter> filterAdapter = new ArrayAdapter<EntryFilter>(this, android.R.layout.simple_spinner_item, filterList) {
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            View v = super.getView(position, convertView, parent);
	            ((TextView) v).setTextColor(getResources().getColor(R.color.white)); 
	            return v;
	        }  
	    };

		filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(filterAdapter);
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Selecting a status replaces mEntryFilter and reloads from the database; refresh
				// clears the search view first, so the new status list is not shown narrowed by
				// earlier text.
				mEntryFilter = filterAdapter.getItem(position);
				refresh();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// do nothing
			}
			
		});

		mSearchView = (SearchView)findViewById(R.id.searchView);
		mSearchView.setSearchable(this);
		
		setBackButtonAndTitle(R.string.jb_job_sor);
		
		// The add action is offered only while the job is not complete; the short code id is
		// passed on so the lookup screen searches codes for that short code.
		if (!mJob.isComplete()) {
			setSubAction(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	        		Intent intent = new Intent(JobSorListActivity.this, SorListActivity.class);
	        		intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJobId);
					intent.putExtra("shortCodeId", mShortCodeId);
					intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_sor));
	        		startActivity(intent);
	            }			
			});
		}
		
	}
	
	/**
	 * Opens the editor for an existing entry by its id, passing this screen's title as the back
	 * label.
	 */
	private void editEntry(JobSchedOfRate rate) {
		Intent intent = new Intent(this, JobSorEditActivity.class);
		intent.putExtra("com.selretro.workforce.intent.extra.JOB_SOR_ID", rate.id);
		intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_sor));
		startActivity(intent);
	}
	
	/**
	 * Asks for confirmation; only Yes deletes the row by id and calls refresh, which reloads the
	 * rows, clears the search and updates the count. No changes nothing.
	 */
	private void deleteJobSor(final JobSchedOfRate rate) {
		(new CustomDialog(this))
		.setTitle("Please Confirm")
		.setMessage("Delete Schedule " + rate.code + "?")
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	JobSchedOfRate.delete(getHelper(), rate.id);
                refresh();
            }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // do nothing
            }
        }).show();
	}

	
	
	@Override
	public void onResume(){
		super.onResume();
		// Rows are reloaded on every resume, so entries edited or added in the screens started
		// from here are shown on return.
		List<JobSchedOfRate> list = getSearchResults();
		mAdapter.setSearchArrayList(list); //may have changed
		IntentFilter filter = new IntentFilter("Data Update");
		mReceiver = new DataUpdateBroadcastReceiver(this);
		// From API 33 a receiver for non-system broadcasts must state whether it is exported;
		// RECEIVER_EXPORTED also accepts "Data Update" broadcasts sent by other apps.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so a receiver exists only between resume and
		// pause; each resume creates a new one.
		unregisterReceiver(mReceiver);
		mReceiver = null;
	}
	
	@Override
	public void refresh() {
		// Clears the search before reloading, then sets the subtitle from the new row count, which
		// is why setTheTitle comes last.
		mSearchView.clearSearch();
		
		List<JobSchedOfRate> list = getSearchResults();
		mAdapter.setSearchArrayList(list);
		
		setTheTitle();		
	}
	
	/**
	 * Loads every entry for the job and keeps those matching the status filter; e.g. with
	 * OUTSTANDING only rows whose isOutstanding() is true are kept, and with ALL every row is
	 * kept.
	 */
	protected List<JobSchedOfRate> getSearchResults() {
		List<JobSchedOfRate> results = JobSchedOfRate.findForJob(getHelper(), mJobId);
		
		List<JobSchedOfRate> tempList = new ArrayList<JobSchedOfRate> ();
		
		/*
		 * Filter results further by entry filter
		 */
		for(JobSchedOfRate entry : results) {
			if (mEntryFilter.filter == COMPLETED) {
				if (entry.isComplete()) {
					tempList.add(entry);
				}
				
			} else if (mEntryFilter.filter == NOT_REQUIRED) {
				if (entry.notRequired()) {
					tempList.add(entry);
				}

			} else if (mEntryFilter.filter == OUTSTANDING) {
				if (entry.isOutstanding()) {
					tempList.add(entry);
				}
			} else {
				tempList.add(entry);
			}
		}
		
		return tempList;		
	}
		
	/**
	 * Back first closes an open action panel; only a press with no panel open finishes the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		// hide actions if there!
		if (mActions != null) {
			mActions.setVisibility(View.GONE);
			mActions = null;
		} else {
			finish();
		}
	}

	/**
	 * Caches the row views so recycled rows skip findViewById. df prints quantities with at least
	 * one integer digit and exactly two decimals, e.g. 0.5 becomes 0.50 and 1234.567 becomes
	 * 1234.57.
	 */
	private static class ViewHolder{
		ImageView 	image;
		TextView 	txtCode;
		AutoResizeTextView  	txtDesc;
		TextView 	txtUnitM;
		TextView 	txtDone;
		TextView 	txtReq;
		TextView 	txtOrd;
		Button		btnDelete;
		DecimalFormat df = new DecimalFormat("###0.00");
	}
	
	/**
	 * toString supplies the text that the spinner's ArrayAdapter shows for each option.
	 */
	private class EntryFilter {
		Integer filter;
		String desc;
		@Override
		public String toString() {
			return this.desc;
		}		
	}
	
	/**
	 * Builds the four options in code order ALL, COMPLETED, NOT_REQUIRED, OUTSTANDING, so each
	 * spinner position equals its filter code. As a side effect it sets mEntryFilter to ALL.
	 */
	public List<EntryFilter> getFilterList() {
		
		List<EntryFilter> theList = new ArrayList<EntryFilter>();
		
		EntryFilter filter = new EntryFilter();
		filter.filter = ALL;
		filter.desc = "All";
		theList.add(filter);

		filter = new EntryFilter();
		filter.filter = COMPLETED;
		filter.desc = "Completed";
		theList.add(filter);

		filter = new EntryFilter();
		filter.filter = NOT_REQUIRED;
		filter.desc = "Not Required";
		theList.add(filter);

		filter = new EntryFilter();
		filter.filter = OUTSTANDING;
		filter.desc = "Outstanding";
		theList.add(filter);
		
		mEntryFilter = theList.get(0);
		
		return theList;
	}

	/**
	 * theList is what the list shows; originalList is the full set last loaded, which the search
	 * Filter scans. setSearchArrayList points both at the same list object.
	 */
	private class JobSorListAdapter extends BaseAdapter implements Filterable {
	    private LayoutInflater mInflater;
	    protected List<JobSchedOfRate> theList;
	    protected List<JobSchedOfRate> originalList;

	    public JobSorListAdapter(Context context, List<JobSchedOfRate> entries) {
	        mInflater = LayoutInflater.from(context);
	        this.theList = entries;
	    }

	    @Override
	    public int getCount() {
	        return theList.size();
	    }

	    @Override
	    public Object getItem(int i) {
	        return theList.get(i);
	    }

	    @Override
	    public long getItemId(int i) {
			// The row id is simply the position; click handlers look rows up by position, not by
			// this id.
			return i;
	    }

	    @Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
	        ViewHolder holder;
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.job_sor_list_row, null);
	            holder = new ViewHolder();
	            holder.image 	= (ImageView) 		convertView.findViewById(R.id.image);
	            holder.txtCode 	= (TextView) 		convertView.findViewById(R.id.txtCode);
	            holder.txtDesc 	= (AutoResizeTextView) convertView.findViewById(R.id.txtDesc);
	            holder.txtUnitM	= (TextView)  		convertView.findViewById(R.id.txtUnitM);
	            holder.txtDone 	= (TextView) 		convertView.findViewById(R.id.txtDone);
	            holder.txtReq 	= (TextView) 		convertView.findViewById(R.id.txtReq);
	            holder.txtOrd 	= (TextView) 		convertView.findViewById(R.id.txtOrd);
	            holder.btnDelete= (Button)			convertView.findViewById(R.id.btnDelete);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        // The panel is hidden on every bind because a recycled row view may still show a panel
	        // opened for an earlier row; its tag is then reset to the new position.
	        final View actions = convertView.findViewById(R.id.rlActions);
	        actions.setVisibility(View.GONE);
	        
	        if (position != -1) {
	        	actions.setTag(position);
	        	
	            final JobSchedOfRate rate = theList.get(position);
	            
	            // The listener is replaced on every bind, so a recycled button acts on the row it
	            // now shows. It asks to confirm the delete and hides the panel straight away.
	            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
	            	@Override
					public void onClick(View v) {
	            		if (position != -1) {
				        	final JobSchedOfRate rate = theList.get(position);
	            			deleteJobSor(rate);
	            		}
	            		actions.setVisibility(View.GONE);
	            	}
	            });
	            
	            // Delete is offered only when qtyOrdered is zero; compareTo ignores scale, so 0.00
	            // counts as zero, which BigDecimal.equals would not.
	            holder.btnDelete.setVisibility(rate.qtyOrdered.compareTo(BigDecimal.ZERO) == 0 ? View.VISIBLE : View.GONE);
	            
	            holder.txtCode.setText(rate.code.trim());	            
	            holder.txtDesc.setText(rate.getAllDescriptions());
	            holder.txtDesc.setFitTextToBox(true);
	            // A blank unit of measure hides its field; the else branch matters because a
	            // recycled row may have shown a unit before.
	            if (!rate.getUnitM().equals("")) {
	            	holder.txtUnitM.setText(rate.getUnitM());
	            	holder.txtUnitM.setVisibility(View.VISIBLE);
	            }else{
	            	holder.txtUnitM.setVisibility(View.GONE);
	            }
	            holder.txtDone.setText(holder.df.format(rate.qtyDone));
	            holder.txtReq.setText(holder.df.format(rate.qtyRequired));
	            holder.txtOrd.setText(holder.df.format(rate.qtyOrdered));
	            
	            // Icon precedence: complete first, then not required, otherwise the warning icon.
	            if (rate.isComplete()) {
	            	holder.image.setImageResource(R.drawable.complete);
	            }else if (theList.get(position).notRequired()){
	            	holder.image.setImageResource(R.drawable.not_required);
	            } else {
	            	holder.image.setImageResource(R.drawable.warning);
	            }
	            parent.invalidateDrawable(holder.image.getDrawable());
	        }
	        
	        return convertView;

	    }

	    /**
	     * Replaces both the shown list and the base list with freshly loaded rows and redraws;
	     * later searches filter this new set.
	     */
	    public void setSearchArrayList(List<JobSchedOfRate> list) {
	    	this.theList = list;
	    	this.originalList = list;
	    	this.notifyDataSetChanged();
	    }

	    private Filter mFilter;

	    @Override
	    public Filter getFilter() {
	        // The Filter is created once and reused. Android's Filter runs performFiltering on a
	        // worker thread and publishResults on the UI thread.
	        if (mFilter != null) return mFilter;
	        Filter filter = new Filter() {

	            @SuppressWarnings("unchecked")
				@Override
	            protected void publishResults(CharSequence constraint, FilterResults results) {

	            	theList = (List<JobSchedOfRate>) results.values; 
	                // A null result is replaced by an empty list, so getCount and getView still
	                // work.
	                if (theList == null) theList = new ArrayList<JobSchedOfRate>();

	                notifyDataSetChanged();
	                
	                // setTheTitle reads getCount, so it must run after the list swap to show the
	                // filtered count.
	                setTheTitle();
	            }

	            @Override
	            protected FilterResults performFiltering(CharSequence constraint) {
	                FilterResults oReturn = new FilterResults();
	                ArrayList<JobSchedOfRate> results = new ArrayList<JobSchedOfRate>();
	                // originalList holds the full list last passed to setSearchArrayList(), so
	                // clearing the search restores the current reloaded rows.
	                if (originalList == null)
	                    originalList = new ArrayList<JobSchedOfRate>(theList);
	                if (constraint != null && constraint.length() != 0) {
	                    // Lower-cases the term once; the matching itself is left to sorContains.
	                    String searchStr = constraint.toString().toLowerCase();
	                    // The search scans originalList, so each new term is matched against all
	                    // loaded rows, not only the currently shown ones.
	                    for (int i=0; i < originalList.size(); i++) {
	                    	JobSchedOfRate rate = originalList.get(i);
	                        if (rate.sorContains(searchStr)) {
	                            results.add(rate);
	                        }
	                        // count and values are only set inside the loop. With a non-empty term
	                        // and an empty originalList, values stays null, and publishResults turns
	                        // that into an empty list.
	                        oReturn.count = results.size();
	                        oReturn.values = results;
	                    }
	                }
	                else {
	                    // An empty or null term restores the whole base list; e.g. clearing the
	                    // search after 12 rows were loaded shows all 12 again.
	                    oReturn.count = originalList.size();
	                    oReturn.values = originalList;
	                }
	                return oReturn;
	            }

	        };
	        return mFilter = filter;
	    }

	}

	@Override
	public void filter(CharSequence text) {
    	// Filtering is asynchronous; the list and subtitle change later, in publishResults.
    	mAdapter.getFilter().filter(text);
	}

	@Override
	public void setTheTitle() {
		// Shows the number of rows currently displayed, e.g. (4) after a search leaves four of ten
		// loaded rows.
		int count = mAdapter.getCount();
		setSubTitle(getString(R.string.job_sor_list) + " ("+ count + ")" );		
	}
}
