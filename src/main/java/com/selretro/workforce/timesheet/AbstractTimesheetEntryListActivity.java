/*
 * Base screen for timesheet entry lists: subclasses supply entries through getSearchResults, and
 * the base class wires a status spinner, a search box, a list with a totals footer and per-row
 * action panels. Picking Un-Sent, Sent or All stores the choice and calls refresh. refresh reloads
 * the rows, writes the time and value footer from the total fields and updates the count in the
 * subtitle. filterAndTotal applies the stored choice and computes the totals, so mEntryFilter must
 * be set before it runs. A long press toggles a row's action panel, and a tap or Back closes an
 * open panel before doing anything else.
 */
package com.selretro.workforce.timesheet;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.SearchView;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.timesheet.Timesheet;
import com.selretro.workforce.entities.timesheet.TimesheetEntry;
import com.selretro.workforce.entities.timesheet.TimesheetGang;
import com.selretro.workforce.entities.timesheet.staticcodes.PayCode;
import com.j256.ormlite.dao.Dao;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.Period;

public abstract class AbstractTimesheetEntryListActivity extends StdActivity implements Refresh, Searchable {

	private final String LOG_TAG = getClass().getSimpleName();

	public static final int ALL = 0;
	public static final int DAY = 1;
	public static final int JOB = 2;
	public static final int DO_NOTHING = 3;
	/**
	 * The status choice that filterAndTotal applies; getFilterList first sets it to Un-Sent, and
	 * each spinner selection replaces it.
	 */
	protected EntryFilter mEntryFilter;
	protected TimesheetEntryListAdapter mAdapter;
	protected ListView mListView;
	protected SearchView mSearchView;
	protected View mFooter;
	/**
	 * Sum of the durations of time-based entries, in milliseconds as Joda's Period reads it in
	 * refresh.
	 */
	protected Long mTotalTime = 0l;
	/**
	 * Sum of the money values of entries that carry one.
	 */
	protected BigDecimal mTotalValue = BigDecimal.ZERO;
	protected DecimalFormat mDf = new DecimalFormat("###0.00");
	protected TimesheetGang mLeadTimesheetGang;
	/**
	 * The action panel currently shown, if any; its tag is compared to tell whether a tap or long
	 * press is on the same row.
	 */
	protected View mActions = null;
		
	protected void setEntryFilter(){

		Spinner spinner = (Spinner) findViewById(R.id.spnStatus);

		// Each closed spinner view is recoloured through setTextColour, which subclasses can
		// override.
		final ArrayAdapter<EntryFilter> spAdapter = new ArrayAdapter<EntryFilter>(this, android.R.layout.simple_spinner_item, getFilterList()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				setTextColour(tv);
				return tv;
			}
		};

		spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				// Each selection stores the chosen filter and reloads the list and its totals.
				mEntryFilter = (spAdapter).getItem(position);
				refresh();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

	}

	protected void checkSize() {
		// On small screens, the drawer handle's selected state follows whether the drawer is open.
		if (isSmall()) {
			SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
			drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
				@Override
				public void onDrawerClosed() {
					ImageView handle = (ImageView) findViewById(R.id.imageHandle);
					handle.setSelected(false);
				}
			});

			drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
				@Override
				public void onDrawerOpened() {
					ImageView handle = (ImageView) findViewById(R.id.imageHandle);
					handle.setSelected(true);
				}
			});
		}
	}
	
	protected void setEntryList(){
		mAdapter = new TimesheetEntryListAdapter(this, this, false);
		mFooter = LayoutInflater.from(this).inflate(R.layout.timesheet_view_footer, null);
		mListView = (ListView) findViewById(R.id.listView1);
        // The footer cannot be selected and holds the totals written by refresh; it is added
        // before setAdapter, which older platform versions require.
        mListView.addFooterView(mFooter, null, false);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				
				boolean hideActions = false;
				
				if (mActions != null) {
					
					mActions.setVisibility(View.GONE);
					
					// Matching tags mean the tap landed on the row whose panel was open, so the
					// tap only closes that panel.
					View view = v.findViewById(R.id.rlActions);
					if (view != null)
						hideActions = mActions.getTag().equals(view.getTag());
					
					mActions = null;
				}
				
				if (!hideActions && position != -1) {
					TimesheetEntry entry = (TimesheetEntry) mListView.getItemAtPosition(position);
					// Only complete entries on timesheets not yet sent open for editing; other
					// taps do nothing.
					if (entry != null && entry.isComplete()) {
						if (!entry.timesheet.isSent())
							editEntry(entry);
					}
				}
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				View rlActions = view.findViewById(R.id.rlActions);
				// Rows without an action panel consume the long press and do nothing else.
				if (rlActions == null)
					return true;
				else
					rlActions.setVisibility(rlActions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				
				// A panel left open on a different row is hidden, so only the newly toggled one
				// can remain visible.
				if (mActions != null) {
					if (!mActions.getTag().equals(rlActions.getTag())) {
						mActions.setVisibility(View.GONE);
					}
				}
				
				mActions = rlActions;
				// Returning true consumes the long press, so no click follows it.
				return true;
			}
		});
	}
	
	protected void setSearchView() {
		mSearchView = (SearchView) findViewById(R.id.searchView);
		mSearchView.setSearchable(this);
	}

	protected void setTextColour(TextView tv) {
		tv.setTextColor(getResources().getColor(R.color.white));
	}

	@Override
	public void refresh() {
		mSearchView.clearSearch();


		List<TimesheetEntry> results = getSearchResults();
		mAdapter.setSearchArrayList(results);
	   
	    // Totals are read after getSearchResults, so they show whatever that call left in the
	    // fields, such as the sums from filterAndTotal.
	    TextView txtTotalValue = (TextView) mFooter.findViewById(R.id.txtTotalValue);
	    TextView txtTotalHours = (TextView) mFooter.findViewById(R.id.txtTotalHours);
	   
	    txtTotalValue.setText(setTotal(mDf.format(mTotalValue), false));
	    // Example: 5,400,000 ms gives a Period of 1 hour 30 minutes and the text "Time: 1:30".
	    Period p = new Period(mTotalTime.longValue());
        String strTotalHours = String.format("%d:%02d", p.getHours(), p.getMinutes());
        txtTotalHours.setText(setTotal(strTotalHours, true));

        setTheTitle();
	}

	private String setTotal(String total, boolean bHours) {
		String title = total;
		
		// An empty total is returned unchanged; otherwise it gets a label, so "12.50" becomes
		// "Value: 12.50".
		if (!total.equals(""))
			title= String.format("%s %s", bHours == true ? "Time:" : "Value:", total);
		
		return title;
	}
	
	/**
	 * The order fixes spinner positions: 0 is Un-Sent (code 1), 1 is Sent (code 2), 2 is All (code
	 * 0); the method also resets mEntryFilter to Un-Sent.
	 */
	public List<EntryFilter> getFilterList() {

		List<EntryFilter> list = new ArrayList<EntryFilter>();

		EntryFilter unSent = new EntryFilter();
		unSent.filter = 1;
		unSent.desc = "Un-Sent";
		list.add(unSent);

		EntryFilter sent = new EntryFilter();
		sent.filter = 2;
		sent.desc = "Sent";
		list.add(sent);

		EntryFilter all = new EntryFilter();
		all.filter = 0;
		all.desc = "All";
		list.add(all);

		mEntryFilter = unSent;
		
		return list;
	}

	protected abstract List<TimesheetEntry> getSearchResults();

	/**
	 * The entries that pass the status filter, with the totals summed over them.
	 */
	protected List<TimesheetEntry> filterAndTotal(List<TimesheetEntry> entries) throws SQLException {
		// Totals restart at zero on each call, so repeated refreshes do not accumulate.
		mTotalTime = 0L;
		mTotalValue = BigDecimal.ZERO;
		List<TimesheetEntry> theList = new ArrayList<TimesheetEntry>();
		Dao<PayCode, Integer> payCodeDao = getHelper().getCachedDao(PayCode.class);
		Dao<Timesheet, Integer> timesheetDao = getHelper().getCachedDao(Timesheet.class);
		Dao<TimesheetGang, Integer> tsGangDao = getHelper().getCachedDao(TimesheetGang.class);
		for (TimesheetEntry entry : entries) {
			// The related timesheet, gang and pay code are reloaded through cached DAOs, so isSent
			// reads stored data.
			timesheetDao.refresh(entry.timesheet);
			tsGangDao.refresh(entry.timesheet.timesheetGang);
			payCodeDao.refresh(entry.payCode);
			// Code 0 keeps every entry, 2 keeps sent ones and any other code keeps unsent ones;
			// with Un-Sent chosen and one of three entries sent, two are kept.
			if (mEntryFilter.filter == 0
					|| (mEntryFilter.filter == 2 ? entry.timesheet.isSent() : !entry.timesheet.isSent())) {
				// An entry adds to the value total when it has a money value, and otherwise to the
				// time total, never to both.
				if (entry.moneyValue != null)
					mTotalValue = mTotalValue.add(entry.moneyValue);
				else
					mTotalTime += entry.getTimeDuration();
				theList.add(entry);
			}
		}
		return theList;
	}

	@Override
	public void filter(CharSequence s) {
		mAdapter.getFilter().filter(s);
	}

	@Override
	public void setTheTitle() {
		
		int count = mAdapter.getCount();
		
		int resId = R.string.ts_entries;
		// Small screens use the shorter title string.
		if (isSmall())
			resId = R.string.ts_entries_short;
		setSubTitle(getString(resId) + " (" + count + ")");
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open action panel; with no panel open, it finishes the activity.
		if (mActions != null) {
			mActions.setVisibility(View.GONE);
			mActions = null;
		} else
			finish();
	}
	
    protected void addEntry(int timesheetId, int jobDetailsId) {
		Intent intent = new Intent(this, TimesheetEntryAddForJobActivity.class);
		intent.putExtra("com.selretro.workforce.intent.extra.TIMESHEET_ID", timesheetId);
		intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", jobDetailsId);
		intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.ts_entries));
		startActivity(intent);
    }
    
	protected void editEntry(TimesheetEntry entry){
		Intent intent = new Intent(this, TimesheetEntryEditForJobActivity.class);
		// This extra uses the plain key timesheetEntryId, unlike the namespaced keys in addEntry.
		intent.putExtra("timesheetEntryId", entry.id);
		intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.ts_entries));
		startActivity(intent);
	}

	/**
	 * Spinner item: filter is the status code tested in filterAndTotal, and toString supplies the
	 * label that ArrayAdapter displays.
	 */
	protected class EntryFilter {
		Integer filter;
		String desc;

		@Override
		public String toString() {
			return desc;
		}
	}
}
