/*
 * Shows a searchable list of one site's past jobs, read from the local database for the site id in
 * the launching intent, and lets the user ask the server for that history. Each resume reloads the
 * rows through refresh, which clears the search and hands the rows to the inner adapter. Typed
 * text then narrows those rows through the adapter's filter, which also updates the count in the
 * subtitle. A data-update broadcast receiver is registered in onResume and removed in onPause. The
 * menu's request item sends a length-prefixed XML request message and marks the site as requested,
 * asking for confirmation when it already was.
 */
package com.selretro.workforce.site;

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
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.DataUpdateBroadcastReceiver;
import com.selretro.workforce.MenuBuilder;
import com.selretro.workforce.MenuData;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.SearchView;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.site.SiteHistory;
import com.selretro.workforce.entities.site.SiteHistoryRequest;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SiteHistoryListActivity extends StdActivity implements Refresh, Searchable {
	
	/**
	 * Registered in onResume and unregistered in onPause, so only one registration is live while
	 * the screen is in front.
	 */
	private DataUpdateBroadcastReceiver mReceiver;
	protected ListView listView;
	private SearchView mSearchView;
	protected View mActions = null;
	private SiteHistoryListAdapter mAdapter;
	private int mSiteId;
	/**
	 * Used both to display rows and to search them, so search text is matched against the same
	 * day/month/year text that the row shows.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.site_history);

		Bundle extras = getIntent().getExtras();
		// Read with no null check, so the launching intent must carry extras; if the key is
		// absent, getInt yields 0.
		mSiteId = extras.getInt("com.selretro.workforce.intent.extra.SITE_DETAILS_ID");
			
		// Starts empty; rows arrive in onResume through refresh.
		mAdapter = new SiteHistoryListAdapter(this, new ArrayList<SiteHistory>());
		listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View view, int position, long id) {
				// The position is resolved through the ListView, so it maps to the adapter's
				// current list, which may be filtered.
				SiteHistory entry = (SiteHistory) listView.getItemAtPosition(position);
				if (entry != null) {
					viewDetail(entry);
				}
			}
		});
			
		mSearchView = (SearchView)findViewById(R.id.searchView);
		mSearchView.setSearchable(this);
			
		setBackButtonAndTitle(R.string.jb_site_history);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mReceiver != null)
			unregisterReceiver(mReceiver);
		// Clearing the field lets onResume create and register a fresh receiver each time the
		// screen returns.
		mReceiver = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading before registering makes the list current on return, even if updates arrived
		// while the screen was paused.
		refresh();
		IntentFilter filter = new IntentFilter("Data Update");
		mReceiver = new DataUpdateBroadcastReceiver(this);
		// From API 33 the export flag is passed explicitly; earlier versions use the two-argument
		// form.
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(mReceiver, filter, RECEIVER_EXPORTED);
		else
			registerReceiver(mReceiver, filter);
	}

	private void viewDetail(SiteHistory entry){
		Intent intent = new Intent(this, SiteHistoryDetailFragment.class);
		intent.putExtra("com.selretro.workforce.intent.extra.SITE_DETAILS_ID", mSiteId);
		intent.putExtra("com.selretro.workforce.intent.extra.HISTORY_ID", entry.id);
		startActivity(intent);
	}

	protected List<SiteHistory> getSearchResults() {
		return SiteHistory.findForSite(getHelper(), mSiteId);
	}
	
	@Override
	public void refresh() {
		mSearchView.clearSearch();
		
		List<SiteHistory> results = getSearchResults();
		// This replaces the visible list and the adapter's originalList, so a later filter works
		// on the freshly loaded results.
		mAdapter.setSearchArrayList(results);
		setTheTitle();
	}

	private void makeSiteHistoryRequest() {
		SiteDetails site = SiteDetails.findForId(getHelper(), mSiteId);
		// A first request is sent at once; a repeat needs the user to confirm, and No just closes
		// the dialog.
		if (!site.historyRequested) {
			sendHistoryRequest();
		} else {
			CustomDialog dlg = new CustomDialog(this);
			dlg.setTitle("Site history request already sent").setMessage("Request again?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendHistoryRequest();
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}
	}
	
	private void sendHistoryRequest() {
		try {
			SiteDetails site = SiteDetails.findForId(getHelper(), mSiteId);
			SiteHistoryRequest request = new SiteHistoryRequest();
			request.companyNo = site.companyNo;
			request.account = site.accountNo;
			// Asks for the last 18 months of history, keyed by the site's company and account
			// numbers.
			request.months = 18;
			
			Message msg = null;
			byte[] requestBytes = XMLMarshaller.toXML(request);
			msg = this.createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
			msg.setType("SITE_HISTORY_REQUEST");
			// The payload is length-prefixed: an int byte count, then the XML bytes, so the reader
			// knows where the XML ends.
			msg.writeInt(requestBytes.length);
			msg.writeBytes(requestBytes);
			this.sendMessage(msg);
			
			// The site is marked only after sendMessage returns, and that flag is what makes the
			// next menu tap ask for confirmation.
			site.historyRequested = true;
			site.historyRequestDate = new Date();
			site.update(getHelper());
		} catch (Exception e) {
			// Any failure in lookup, marshalling or sending is rethrown unchecked; if it happens
			// before the update, the site stays unmarked.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void filter(CharSequence s) {
		mAdapter.getFilter().filter(s);
	}

	@Override
	public void setTheTitle() {
		// Counts the adapter's current list, so during a search the subtitle shows the filtered
		// count; for example, 3 matches of 10 rows append " (3)".
		int count = mAdapter.getCount();
		
		setSubTitle(getString(R.string.jb_site_history) + " (" + count + ")");
	}

	@Override
	protected void buildMenu() {

		List<MenuData> menuList = MenuBuilder.inflate(this, R.menu.history_list_menu);

		// The history menu items are appended after whatever the menu adapter already holds, and
		// the base class then builds from the combined list.
		List<MenuData> currentMenuList = mMenuAdapter.getCurrentMenuList();
		for (int i = 0; i < menuList.size(); i++)
			currentMenuList.add(menuList.get(i));
		mMenuAdapter.setCurrentMenuList(currentMenuList);

		super.buildMenu();
	}

	@Override
	protected void onMenuOptionSelected(MenuData menuData) {
		if (menuData.id == R.id.itemSiteHistoryRequest) {
			makeSiteHistoryRequest();
			// Closes the sliding menu once the request or its dialog has started; every option,
			// this one included, still goes to the base handler.
			getSlidingMenu().toggle();
		}

		super.onMenuOptionSelected(menuData);
	}

	/**
	 * Holds a row's text views so that recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder{
		TextView txtDate; 
		TextView txtJobNo;
		TextView txtDescription;
		TextView txtEngineer;
	}

	/**
	 * theList is what the ListView shows; originalList is the unfiltered source that every search
	 * starts from.
	 */
	public class SiteHistoryListAdapter extends BaseAdapter implements Filterable{

		private LayoutInflater mInflater;
		protected List<SiteHistory> theList;
		protected List<SiteHistory> originalList;


		public SiteHistoryListAdapter(Context context, List<SiteHistory> theList) {
			// Cache the LayoutInflater to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			this.theList = theList;
		}

		private Filter mFilter;

		@Override
		public Filter getFilter() {
			if (mFilter != null) return mFilter;
			Filter siteFilter = new Filter() {
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					theList = (List<SiteHistory>) results.values;
					if (theList == null)
						theList = new ArrayList<SiteHistory>();
					SiteHistoryListAdapter.this.notifyDataSetChanged();
					setTheTitle();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// Runs on a worker thread under Filter's contract and reads originalList
					// without changing it once it is set.
					FilterResults results = new FilterResults();
					List<SiteHistory> list = new ArrayList<SiteHistory>();

					// The unfiltered list is the one last set on the adapter, or is captured on the
					// first filter if none was set, so clearing the text brings back that list.
					if (originalList == null)
						originalList = new ArrayList<SiteHistory>(theList);

					// Null or empty text restores the whole unfiltered list.
					if (constraint == null || constraint.length() == 0) {
						results.count = originalList.size();
						results.values = originalList;
					} else {
						// Matching is a case-insensitive substring test: "pump" keeps an entry
						// described as "Replace PUMP", and the else-if chain adds each entry at
						// most once.
						String s = constraint.toString().toLowerCase();

						// Match the search string against date, job number, description and engineer
						for (int i = 0; i < originalList.size(); i++) {
							SiteHistory history = originalList.get(i);

							if (sdf.format(history.date).toLowerCase().contains(s)) {
								list.add(history);
							} else if (history.jobNo.toLowerCase().contains(s)) {
								list.add(history);
							} else if (history.description.toLowerCase().contains(s)) {
								list.add(history);
							} else if (history.engName.toLowerCase().contains(s)) {
								list.add(history);
							}

							// count and values are set inside the loop, so with no unfiltered rows
							// they stay unset and publishResults falls back to an empty list.
							results.count = list.size();
							results.values = list;
						}
					}
					return results;
				}
			};
			
			// The filter is built once and cached, so later searches reuse the same instance.
			return mFilter = siteFilter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.site_history_row, null);
				holder = new ViewHolder();
				holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
				holder.txtJobNo = (TextView) convertView.findViewById(R.id.txtJobNo);
				holder.txtDescription = (TextView) convertView.findViewById(R.id.txtDescription);
				holder.txtEngineer = (TextView) convertView.findViewById(R.id.txtEngineer);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (position != -1) {

				SiteHistory history = theList.get(position);

				holder.txtDate.setText(sdf.format(history.date));
				holder.txtJobNo.setText(history.jobNo);
			    holder.txtDescription.setText(history.description);
			    holder.txtEngineer.setText(history.engName);

			}
			return convertView;
		}

		public void setSearchArrayList(List<SiteHistory> searchArrayList) {
			theList = searchArrayList;
			originalList = searchArrayList;
			notifyDataSetChanged();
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
			// Ids are simply positions in the current list.
			return i;
		}
		
	}	
}
