package com.selretro.workforce.timesheet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.App;
import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.MenuBuilder;
import com.selretro.workforce.MenuData;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.SearchView;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.timesheet.Timesheet;
import com.selretro.workforce.entities.timesheet.TimesheetGang;
import com.selretro.workforce.entities.timesheet.staticcodes.TimesheetUserCode;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.Period;

public class TimesheetListActivity extends StdActivity implements Refresh, Searchable {
	private final String LOG_TAG = getClass().getSimpleName();
	
	private static final int USER_LOOKUP = 1;
	private static final int GANG_LOOKUP_FOR_DELETE = 2;
	private static final int COPY_TIMESHEET_TO = 3;
	
	private ListView mListView;
	private TimesheetListAdapter mAdapter;
	private SearchView mSearchView;
	private View mFooter;
	private TextView mTxtTotalHours, mTxtTotalValue;
	private Long totalTime = 0L;
	private BigDecimal totalValue = new BigDecimal("0.00");
	/**
	 * At least one integer digit and exactly two decimals are shown. For example, 1234.5 is shown
	 * as "1234.50".
	 */
	private DecimalFormat df = new DecimalFormat("###0.00");
	private SimpleDateFormat sdf = new SimpleDateFormat();
	private View mActions = null;
	private View mButtonView;
	private Button mBtnSubmit;
	private TimesheetGang mLeadTimesheetGang;

	private Spinner mSpnGang;
	private ArrayAdapter<TimesheetGang> mMemberAdapter;
	private Integer mTimesheetGangId;
	private Status mStatus;
	
	// lead or member
	public static int LEAD = 0;
	public static int MEMBER = 1;
	public static int ALL = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timesheet_view);
		
		App app = (App)getApplicationContext();
		
		// may need to add a lead gang member
		mLeadTimesheetGang = TimesheetGang.findOrCreateLead(getHelper(), app.mUser);
		// The list starts filtered to the lead, who is created first when missing, so a gang
		// always has a lead entry.
		mTimesheetGangId = mLeadTimesheetGang.id;

		// set users on screen
		mSpnGang = (Spinner) findViewById(R.id.spnGang);

		List<TimesheetGang> members = TimesheetGang.getMembers(getHelper());

		// Spinner adapter
		mMemberAdapter = new ArrayAdapter<TimesheetGang>(this, android.R.layout.simple_spinner_item, members) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView)super.getView(position, convertView, parent);
				view.setTextColor(getResources().getColor(R.color.white));
				return view;
			}
		};
		mMemberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// "All" is added last and is not a valid gang, which the selection listener uses to clear
		// the member filter.
		mMemberAdapter.add(new TimesheetGang("All"));
		
		// Apply the adapter to the spinner
		mSpnGang.setAdapter(mMemberAdapter);
		mSpnGang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// get selected value
				TimesheetGang tsg = mMemberAdapter.getItem(position);
				// the "All" entry is not valid and selects every member
				mTimesheetGangId = tsg.isValid()? tsg.id : null;
				// =========== set member on screen =================
				setMember(tsg.isValid()? tsg : null);
				// refresh data
				refresh();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// do nothing here
			}
        });
		// select the first entry
		mSpnGang.setSelection(0);
		
		// status values
		Spinner spnType = (Spinner) findViewById(R.id.spnStatus);
		// select status adapter
		final ArrayAdapter<Status> statusAdapter = new ArrayAdapter<Status>(this, android.R.layout.simple_spinner_item, getStatusList()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView)super.getView(position, convertView, parent);
				view.setTextColor(getResources().getColor(R.color.white));
				return view;
			}
		};
		// Specify the layout to use when the list of choices appears
		statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spnType.setAdapter(statusAdapter);
		spnType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Select the view item
				mStatus = statusAdapter.getItem(position);
				// do search here
				refresh();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// do nothing here
			}
		});
				
		// list view stuff
		mAdapter = new TimesheetListAdapter(this, this);
		mFooter = LayoutInflater.from(this).inflate(R.layout.timesheet_view_footer,  null);
		mListView = (ListView) findViewById(R.id.listView1);
		// The footer is added as not selectable, so clicks on the totals row never reach the item
		// click listener and its cast to Timesheet.
		mListView.addFooterView(mFooter, null, false);
		mListView.setAdapter(mAdapter);
		// add click listener
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				boolean remove = false;
				// remove actions
				if (mActions != null) {
					// hide last action
					mActions.setVisibility(View.GONE);
					// clicked on actions
					View actions = view.findViewById(R.id.rlActions);
					// compare tags - same is a close action
					if (actions != null) remove = mActions.getTag().equals(actions.getTag());
					// clear actions
					mActions = null;
				}
				
				// only view the timesheet if this was not a close action
				if (!remove) {
					Timesheet timesheet = (Timesheet) mListView.getItemAtPosition(position);
					viewTimesheet(timesheet);
				}
			}
		});
		// add long click listener
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// clicked on actions
				View actions = view.findViewById(R.id.rlActions);
				// if null then do nothing
				if (actions == null) return true;
				
				// hide or show the view - sort of a toggle
				actions.setVisibility(actions.getVisibility() == View.VISIBLE? View.GONE : View.VISIBLE);
				
				// if previously showed actions, hide it. Make sure that the same one is not hidden twice!
				if (mActions != null && !mActions.getTag().equals(actions.getTag())) mActions.setVisibility(View.GONE);

				// update actions
				mActions = actions;
				// done here...
				return true;
			}
		});
		
		// footer
		mTxtTotalValue = (TextView) mFooter.findViewById(R.id.txtTotalValue);
		mTxtTotalHours = (TextView) mFooter.findViewById(R.id.txtTotalHours);
		
		// button view
		mButtonView = (View) findViewById(R.id.rlButtons);
		mButtonView.setVisibility(View.GONE);
		
		// get the search view
		mSearchView = (SearchView) findViewById(R.id.searchView);
		mSearchView.setSearchable(this);
		
		// create the submit button
		mBtnSubmit = (Button) findViewById(R.id.btnSubmit);
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitTimesheets();
				// clear all
				mAdapter.clearSelections();
				// clear the buttons
				clearButtons();
			}
		});

		// cancel button
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clear all
				mAdapter.clearSelections();
				// clear the buttons
				clearButtons();
			}
		});

		setBackButtonAndTitle(R.string.ts_entries_short);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter always ends with the added "All" entry, so a count above two means there is
		// at least one gang member besides the lead; with only the lead and "All" there is nothing
		// to choose, so the spinner is hidden.
		mSpnGang.setVisibility(mMemberAdapter.getCount() > 2? View.VISIBLE : View.GONE);
		
		// need to refresh data
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// set the current member on the screen
	private void setMember(TimesheetGang tsg) {
		TextView txt = (TextView)findViewById(R.id.txtMember);
		txt.setText((tsg != null)? tsg.toString() : "All");
	}
	// build the menu
	@Override
	protected void buildMenu() {
		// get usercodes
		int userCount = TimesheetUserCode.findAll(getHelper()).size();
		
		// add new menu items
		if (userCount > 0) {
			// get new menu data
			List<MenuData> data = MenuBuilder.inflate(this, R.menu.timesheet_menu);
			// get current menu
			List<MenuData> mdList = mMenuAdapter.getCurrentMenuList();
			// add in new ones
			for (int i=0; i < data.size(); i++) {
				MenuData item = data.get(i);
				// add in the delete option only if there are gang members
				if (item.id != R.id.itemDeleteMember || mMemberAdapter.getCount() > 2) mdList.add(item);
			}
			// set new menu list
			mMenuAdapter.setCurrentMenuList(mdList);
		}
		
		// get the standard stuff after
		super.buildMenu();
	}
	// new menu click events
	protected void onMenuOptionSelected(MenuData data) {
		if (data.id == R.id.itemAddMember) {
			// start user lookup
			Intent intent = new Intent(this, TimesheetUserLookupActivity.class);
			intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.timesheets));
			startActivityForResult(intent, USER_LOOKUP);
		} else if (data.id == R.id.itemDeleteMember) {
			// start gang lookup
			Intent intent = new Intent(this, TimesheetGangLookupActivity.class);
			intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.timesheets));
			startActivityForResult(intent, GANG_LOOKUP_FOR_DELETE);
		}
		// do the parent thing
		super.onMenuOptionSelected(data);
    }

	// new activity
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == USER_LOOKUP) {
			// there are some entries
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				// bundle should not be null here...
				if (bundle != null) {
					// get the ids
					int usernameIds[] = bundle.getIntArray("timesheetUserCodeIds");
					// get code status
					addGangMember(usernameIds);
				}
			}
		} else if (requestCode == GANG_LOOKUP_FOR_DELETE) {
			// there are some entries
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				// bundle should not be null here...
				if (bundle != null) {
					// get the ids
					int gangIds[] = bundle.getIntArray("timesheetGangIds");
					// get code status
					deleteGangMember(gangIds);
				}
			}
		} else if (requestCode == COPY_TIMESHEET_TO) {
			// there are some entries
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				// bundle should not be null here...
				if (bundle != null) {
					int id = bundle.getInt("timesheetId");
					// get the ids
					int gangIds[] = bundle.getIntArray("timesheetGangIds");
					// get code status
					copyTimesheetToGangMember(id, gangIds);
				}
			}
		} 
	}
	
	// add gang member to list
	private void addGangMember(int[] ids) {
		// The spinner list is rebuilt after each added user, so the last toast matches the final
		// spinner contents.
		for (int i=0; i < ids.length; i++) {
			TimesheetUserCode tuc = TimesheetUserCode.findForId(getHelper(), ids[i]);
			// add in new gang member
			TimesheetGang.addMember(getHelper(), tuc.userName);
			
			// reget the list
			List<TimesheetGang> members = TimesheetGang.getMembers(getHelper());

			// Spinner adapter
			mMemberAdapter.clear();
			mMemberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (TimesheetGang tsg : members) {
				mMemberAdapter.add(tsg);
			}
			mMemberAdapter.add(new TimesheetGang("All"));
			
			// re-apply the adapter to the spinner
			Spinner spn = (Spinner) findViewById(R.id.spnGang);
			spn.setAdapter(mMemberAdapter);
			// make spinner visible
			mSpnGang.setVisibility(mMemberAdapter.getCount() > 2? View.VISIBLE : View.GONE);
			
			// show toast
			String msg = "User " + tuc.userName + " added to team";
			// message
			CustomToast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}

	// delete gang members from list
	private void deleteGangMember(int[] ids) {
		for (int i=0; i < ids.length; i++) {
			// get the gang member
			TimesheetGang tg = TimesheetGang.findForId(getHelper(), ids[i]);
			// check for unsent timesheets
			if (Timesheet.findUnsentTimesheetGangMember(getHelper(), tg).size() > 0) {
				// show toast
				String msg = "User " + tg.userName + " has unsent timesheets. Please send or delete timesheet";
				// message
				CustomToast.makeText(this, msg, Toast.LENGTH_LONG).show();
			} else {
				// do a delete
				if (tg.delete(getHelper())) {
					// reget the list
					List<TimesheetGang> members = TimesheetGang.getMembers(getHelper());
					// Spinner adapter
					mMemberAdapter.clear();
					mMemberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					for (TimesheetGang tsg : members) {
						mMemberAdapter.add(tsg);
					}
					mMemberAdapter.add(new TimesheetGang("All"));
					
					// re-apply the adapter to the spinner
					Spinner spn = (Spinner) findViewById(R.id.spnGang);
					spn.setAdapter(mMemberAdapter);
					// make spinner visible
					mSpnGang.setVisibility(mMemberAdapter.getCount() > 2? View.VISIBLE : View.GONE);
					
					// show toast
					String msg = "User " + tg.userName + " removed from team";
					// message
					CustomToast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	// copy timesheet to a gang member
	private void copyTimesheetToGangMember(Timesheet ts) {
		// get the gang lookup activity
		Intent gangIntent = new Intent(this, TimesheetGangLookupActivity.class);
		// The timesheet id is passed to the lookup and comes back in its result, where it is read
		// in onActivityResult under COPY_TIMESHEET_TO.
		gangIntent.putExtra("timesheetId", ts.id);
		startActivityForResult(gangIntent, COPY_TIMESHEET_TO);
	}
	// copy timesheet to a gang member
	private void copyTimesheetToGangMember(Integer id, int[] gangIds) {
		// get the timesheet
		Timesheet oldTs = Timesheet.findForId(getHelper(), id);
		
		for (int i=0; i < gangIds.length; i++) {
			// search for unsent timesheets on the date
			Timesheet newTs = Timesheet.findForUserAndDate(getHelper(), gangIds[i], oldTs.timesheetDate);
			// get gang
			TimesheetGang tg = TimesheetGang.findForId(getHelper(), gangIds[i]);
			
			// if newTs is null, then there is no existing timesheet
			if (newTs != null) {
				// show toast
				String msg = "User " + tg.userName + " already has an unsent timesheet for this date.";
				// message
				CustomToast.makeText(this, msg, Toast.LENGTH_LONG).show();
			} else {
				// copy timesheet
				if (oldTs.copyTimesheetToGangMemberInTransaction(getHelper(), gangIds[i])) {
					// show toast
					String msg = "Timesheet copied to user - " + tg.userName;
					// message
					CustomToast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}


	// get search results
	private List<Timesheet> getSearchResults() {
		try {
			// init the total values
			totalValue = BigDecimal.ZERO;
			totalTime = 0L;
			// read the results
			List<Timesheet> theList = Timesheet.findAll(getHelper(), mTimesheetGangId, mStatus.type);
			// refresh objects
			Dao<TimesheetGang, Integer> tgDao = getHelper().getCachedDao(TimesheetGang.class);
			for (Timesheet ts : theList) {
				// Fill the gang row of each timesheet from the database, because rows, the filter
				// and deletion read timesheetGang.userName and its id. The totals for the footer
				// are summed in the same pass.
				tgDao.refresh(ts.timesheetGang);
				totalValue = totalValue.add(ts.totalMoneyValue);
				totalTime += ts.totalTimeDuration;
			}
			return theList;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	// refresh data
	public void refresh() {
		// clear previous text
		mSearchView.clearSearch();

		//hide the action panels
		clearButtons();

		// get new search results
		List<Timesheet> timesheets = getSearchResults();
		// now set the search results
		mAdapter.setSearchArrayList(timesheets);
		
		// totals
		mTxtTotalValue.setText(setTotal(df.format(totalValue), false));
		// here total time
		Period period = new Period(totalTime.longValue());
		// The Period is built from the total in milliseconds and only its hours and minutes are
		// shown. For example, 5400000 ms shows as "Time: 1:30", and a total of 26 hours shows as
		// "Time: 26:00" because days are not split out.
		mTxtTotalHours.setText(setTotal(String.format("%d:%02d", period.getHours(), period.getMinutes()), true));
		
		// set title
		setTheTitle();		
	}

	// delete timesheet
	public void deleteTimesheet(Timesheet timesheet) {
		/*
		 * Delete all timesheets/entries
		 */
		// get the helper
		final DatabaseHelper helper = getHelper();
		// pop it up
		sdf.applyPattern("EEE, d MMM yyyy");

		// get the dialog
		CustomDialog dialog = new CustomDialog(this);
		dialog.setTitleResId(R.string.please_confirm)
		.setMessage(
			String.format("Delete Timesheet For %s with %d Entries?", 
				sdf.format(timesheet.timesheetDate),
				timesheet.getTimesheetEntryList().size()
			)
		)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// if lead user with a gang, ask them now if they wish to delete team members
				if (timesheet.timesheetGang.isLeadWithGang(helper)) {
					// ask users what to do now
					// get the dialog
					CustomDialog gangDialog = new CustomDialog(TimesheetListActivity.this);
					gangDialog.setTitleResId(R.string.please_confirm)
					.setMessage(getString(R.string.ts_delete_timesheer_gang_member))
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// delete the thing
							if (timesheet.delete(helper, true)) {
								// update screen appropriately
								refresh();
							}
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// delete the thing
							if (timesheet.delete(helper, false)) {
								// update screen appropriately
								refresh();
							}
						}
					}).show();
				} else {
					// remove the thing
					if (timesheet.delete(helper, false)) {
						// update screen appropriately
						refresh();
					}
				}
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// nothing to do here
			}
		}).show();
	}
	
	// view timesheet
	private void viewTimesheet(Timesheet timesheet) {
		// view the timeshet's entries
		Intent intent = new Intent(this, TimesheetEntryListAllActivity.class);
		intent.putExtra("timesheetId", timesheet.id);
		intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.timesheets));
		// set action
		startActivity(intent);
	}

	// return value or not
	private String setTotal(String str, boolean hours) {
		// return value depending on hours or not
		return (!str.equals(""))? String.format("%s %s", hours? "Time:" : "Value:", str) : str;
	}

	private void setButtons() {
		mButtonView.setVisibility(View.VISIBLE);
		int count = mAdapter.getSelectedCount();
		
		// set submit text
		String txt = getString(R.string.submit);
		// The button label shows the number of selected rows, such as "Submit (3)".
		mBtnSubmit.setText(txt + " (" + count + ")");
	}
	
	private void clearButtons() {
		// hide the action panel
		mButtonView.setVisibility(View.GONE);
		// set the text in the buttons
		mBtnSubmit.setText("");
		// clear all selections
		mAdapter.clearSelections();
	}

	
	private void submitTimesheets(){
		final DatabaseHelper helper = getHelper();
		try {
			// do in a database transaction
			boolean ok = TransactionManager.callInTransaction(helper.getConnectionSource(), 
			new Callable<Boolean>() {
				public Boolean call() throws Exception {
					// build array
					List<Message> msgList = new ArrayList<Message>();
					// get the list
					List<Timesheet> theList = mAdapter.mTheList;
					// for each row, do an update
					for (Timesheet ts : theList) {
						if (ts.selected) {
							// set transfer time
							ts.sentDate = new Date();
							// do an explicit DB update here
							ts.update(helper);
							// now create a message for the server
							Message msg = createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
							// populate message details
							ts.populateMessage(helper, msg);
							// add to list
							msgList.add(msg);
						}
					}
					// hand the messages off
					sendMessages(msgList);
					// tell user we're done
					int size = msgList.size();
					// The plural "s" is added only for more than one. For example, 1 gives
					// "Submitted 1 time sheet" and 3 gives "Submitted 3 time sheets".
					String msg = String.format("Submitted %d time sheet%s", size, (size > 1)? "s" : "");
					CustomToast.makeText(TimesheetListActivity.this, msg, Toast.LENGTH_LONG).show();
					return true;
				}
			});
			// update screen
			if (ok) refresh();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private class Status {
		String desc;
		Integer type;

		public String toString() { return desc; }
	}

	private List<Status> getStatusList() {
		List<Status> theList = new ArrayList<Status>();

		Status status = new Status();
		status.type = 1;
		status.desc = "Unsent";
		theList.add(status);

		status = new Status();
		status.type = 2;
		status.desc = "Sent";
		theList.add(status);

		status = new Status();
		status.type = 0;
		status.desc = "All";
		theList.add(status);

		// set a default here
		mStatus = theList.get(0);
		return theList;
	}

	private class TimesheetListAdapter extends BaseAdapter implements Filterable {
		private LayoutInflater mInflater;
		protected List<Timesheet> mTheList;
		protected List<Timesheet> mOriginalList;
		private Searchable mSearchable;

		public TimesheetListAdapter(Context context, Searchable searchable) {
			mInflater = LayoutInflater.from(context);
			mTheList = new ArrayList<Timesheet>();
			mSearchable = searchable;
		}
		
		private void clearSelections() {
			for (Timesheet ts : mTheList) {
				ts.selected = false;
			}
			notifyDataSetChanged();
		}

		private int getSelectedCount() {
			int count = 0;
			// read record and return count
			for (Timesheet ts : mTheList) {
				if (ts.selected) count++;
			}
			return count;
		}

		
		private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The row's position is taken from the list view at click time, so a recycled
				// checkbox always updates the timesheet it currently shows.
				int position = mListView.getPositionForView(buttonView);
				if (position != ListView.INVALID_POSITION) {
					mTheList.get(position).selected = isChecked;
					// make buttons visible or not
					if (mAdapter.getSelectedCount() == 0) {
						clearButtons();
					} else  {
						// show the buttons with the selected count
						setButtons();
					}
					// update screen
					notifyDataSetChanged();
				}
			}
		};

		public View getView(int pos, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
			ViewHolder holder;
			
			// When convertView is not null, we can reuse it directly, there is no need to inflate it. 
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.timesheet_list_view, null);
				// Creates a ViewHolder and store references to the children views we want to bind data to.
				holder = new ViewHolder();
				holder.btnDelete = (Button) convertView.findViewById(R.id.btnDelete);
				holder.btnCopy = (Button) convertView.findViewById(R.id.btnCopy);
				holder.chk1 = (CheckBox) convertView.findViewById(R.id.checkBox1);
				holder.imageSent = (ImageView) convertView.findViewById(R.id.imageSent);
				holder.imageWarning = (ImageView) convertView.findViewById(R.id.imageWarning);
				holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
				holder.txtSentDate = (TextView) convertView.findViewById(R.id.txtSentDate);
				holder.txtUser = (TextView) convertView.findViewById(R.id.txtUser);
				holder.txtWarning = (TextView) convertView.findViewById(R.id.txtWarning);
				holder.txtLineTotalHours = (TextView) convertView.findViewById(R.id.txtLineTotalHours);
				holder.txtLineTotalValue = (TextView) convertView.findViewById(R.id.txtLineTotalValue);
				// save it
				convertView.setTag(holder);
			} else {
				// get holder back...much faster than inflate
				holder = (ViewHolder) convertView.getTag();
			}
			
			// remove actions
			final View actions = convertView.findViewById(R.id.rlActions);
			actions.setVisibility(View.GONE);

			// Bind the data efficiently with the holder.
			if (pos != ListView.INVALID_POSITION) {
				// set position for button click
				actions.setTag(pos);
			
				// get the timesheet entry
				final Timesheet entry = mTheList.get(pos);
				
				// are all the timesheets valid?
				boolean isValid = entry.canBeSent(getHelper());
				
				// if lead, enable the add gang/member
				boolean isLead = TimesheetGang.isLeadWithGang(getHelper(), entry.timesheetGang.id);

				// set delete action
				holder.btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (pos != ListView.INVALID_POSITION) {
							final Timesheet timesheet = mTheList.get(pos);
							// delete the timesheet in hand
							deleteTimesheet(timesheet);
						}
						// hide the action panel
						actions.setVisibility(View.GONE);
					}
				});
				// if sent, tehn don't show button
				holder.btnDelete.setVisibility(entry.isSent()? View.GONE : View.VISIBLE);

				// set copy action
				holder.btnCopy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (pos != ListView.INVALID_POSITION) {
							final Timesheet timesheet = mTheList.get(pos);
							// copy the timesheet in hand
							copyTimesheetToGangMember(timesheet);
						}
						// hide the action panel
						actions.setVisibility(View.GONE);
					}
				});
				// only visible if is lead user
				holder.btnCopy.setVisibility(isLead? View.VISIBLE : View.GONE);

				// work out if can be shown
				if (!entry.isSent() && isValid) {
					// show the thing
					holder.chk1.setVisibility(View.VISIBLE);
					// add checked listeners
					holder.chk1.setOnCheckedChangeListener(null);
					holder.chk1.setChecked(mTheList.get(pos).selected);
					holder.chk1.setOnCheckedChangeListener(checkedChangeListener);
				} else {
					// hide it
					holder.chk1.setVisibility(View.INVISIBLE);
				}
				
				// set sent icon
				holder.imageSent.setVisibility(entry.isSent()? View.VISIBLE : View.INVISIBLE);
				holder.imageWarning.setVisibility(isValid? View.INVISIBLE : View.VISIBLE);
				// set the data onto text view
				sdf.applyPattern("EEE, d MMM yyyy");
				holder.txtDate.setText(sdf.format(entry.timesheetDate));
				sdf.applyPattern("EEE, d MMM yyyy HH:mm");
				holder.txtSentDate.setText(entry.formatSentTime(sdf));
				holder.txtWarning.setText((isValid)? "" : "Incomplete");
				// set name field
				holder.txtUser.setText(entry.timesheetGang.userName);
				// set total hours field
				holder.txtLineTotalHours.setText(setTotal(entry.formatTime(), true));
				// set total value field
				holder.txtLineTotalValue.setText(setTotal(df.format(entry.totalMoneyValue), false));
			}

			// all done
			return convertView;
		}

		/**
		 * Create a ViewHolder to speed up the rendering.
		 * ViewHolder can be used to hold references to complex data structures rather than just the View.
		 */
		private class ViewHolder {
			TextView txtDate, txtSentDate, txtUser, txtWarning;
			TextView txtLineTotalHours, txtLineTotalValue;
			public Button btnDelete, btnCopy;
			ImageView imageSent, imageWarning;
			CheckBox chk1;
	    }

		private Filter mFilter;

		@Override
		public Filter getFilter() {
			if (mFilter != null) return mFilter;
			return mFilter = new Filter() {
				@Override
				protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
					// do a refresh
					mTheList = (List<Timesheet>) results.values;
					// Null filter results become an empty list, so getCount and getItem never see
					// null.
					if (mTheList == null) mTheList = new ArrayList<Timesheet>();
					// refresh view
					notifyDataSetChanged();
					// update the title
					mSearchable.setTheTitle();
				}

				@Override
				protected Filter.FilterResults performFiltering(CharSequence constraint) {
					Filter.FilterResults resultList = new Filter.FilterResults();
					// date format
					SimpleDateFormat sdf = new SimpleDateFormat("EEE dd/MM/yyyy");
					List<Timesheet> filteredList = new ArrayList<Timesheet>();
					// store the original list
					if (mOriginalList == null) mOriginalList = new ArrayList<Timesheet>(mTheList);
					// constraint set ??
					if (constraint == null || constraint.length() == 0) {
						resultList.count = mOriginalList.size();
						resultList.values = mOriginalList;
					} else {
						// get filter value
						String filterString = constraint.toString().toLowerCase();
						// now loop thru to find the matches
						for ( int i=0; i < mOriginalList.size(); i++ ) {
							// get the item
							Timesheet timesheet = mOriginalList.get(i);
							// keep the item if the user, date or sent time matches
							if (timesheet.timesheetGang.userName.toLowerCase().contains(filterString)) {
								filteredList.add(timesheet);
							} else if (sdf.format(timesheet.timesheetDate).toLowerCase().contains(filterString)) {
								filteredList.add(timesheet);
							} else if (timesheet.formatSentTime(sdf).toLowerCase().contains(filterString)) {
								filteredList.add(timesheet);
							}
					        // store details
							resultList.count = filteredList.size();
							resultList.values = filteredList;
						}
					}
					return resultList;
				}
			};
		}
		
		// special method to set array
		public void setSearchArrayList(List<Timesheet> arrayList) {
			// overwrite
			mTheList = arrayList;
			mOriginalList = null;
			// re-set the adapter here
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTheList.size();
		}

		@Override
		public Object getItem(int position) {
			return mTheList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id, because the list is rebuilt on every
			// refresh.
			return position;
		}
	}

	// filter the list
	public void filter(CharSequence cs) {
		mAdapter.getFilter().filter(cs);
	}
	
	public void setTheTitle() {
		int count = mAdapter.getCount();
		setSubTitle(getString(R.string.timesheets) + " (" + count + ")");
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open actions panel, then the submit panel, and only then finishes
		// the activity.
		if (mActions != null) {
			mActions.setVisibility(View.GONE);
			// get rid of reference
			mActions = null;
		} else {
			// pass on
			closeButtons();
		}
	}

	private void closeButtons() {
		if (mButtonView.getVisibility() == View.VISIBLE) {
			// clear buttons first
			clearButtons();
		} else {
			// exit from the thing
			finish();
		}
	}
}
