/*
 * Lists van stock records from the database, narrowed by a status spinner (all, unsent, sent) and
 * a text search, and lets the user check records to submit, or copy and delete them from a per-row
 * action panel opened by long press. refresh() reloads records through getSearchResults() into the
 * adapter, whose search filter then narrows a snapshot of that list. Checking a row sets the
 * record's selected flag, which drives the Submit/Cancel bar. Submitting builds one message per
 * selected record and marks its unsent entries sent in one transaction. mStatus must be set before
 * the first refresh, which getStatusList() does during onCreate.
 */
package com.selretro.workforce.vanstock;

import android.content.Context;
import android.content.DialogInterface;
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

import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.SearchView;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.vanstock.Vanstock;
import com.selretro.workforce.entities.vanstock.VanstockEntry;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class VanstockListActivity extends StdActivity implements Refresh, Searchable {

	private final String LOG_TAG = getClass().getSimpleName();
	private SearchView mSearchView;
	/**
	 * Shared by the delete dialog and row binding; applyPattern changes it in place, so each
	 * caller sets the pattern right before formatting.
	 */
	private SimpleDateFormat mSdf = new SimpleDateFormat();
	private ListView mListView;
	private VanstockListAdapter mAdapter;
	/**
	 * The action panel currently shown, or null; its tag holds the row position set in getView,
	 * which is how a long press tells whether it hit the panel that is already open.
	 */
	private View mActions = null;
	private View mButtonView;
	private Status mStatus;
	/**
	 * Count of entries marked sent by the last submit; reset at the start of submitVanstock and
	 * read afterwards for the toast.
	 */
	private int mSubmitCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vanstock_view);

		final Spinner spnStatus = (Spinner) findViewById(R.id.spnStatus);

		// Only the closed spinner's text is turned white; dropdown rows keep the default dropdown
		// layout.
		final ArrayAdapter<Status> statusAdapter = new ArrayAdapter<Status>(this, android.R.layout.simple_spinner_item, getStatusList()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				((TextView) view).setTextColor(getResources().getColor(R.color.white));
				return view;
			}

		};

		statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnStatus.setAdapter(statusAdapter);
		spnStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Any status change reloads from the database, and refresh() also clears the
				// search text.
				mStatus = statusAdapter.getItem(pos);
				refresh();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		mListView = (ListView) findViewById(R.id.listView1);
		View footer = LayoutInflater.from(this).inflate(R.layout.vanstock_view_footer, null);

		// Passing false makes the footer unselectable, so clicks on it reach no row listener as a
		// selected item.
		mListView.addFooterView(footer, null, false);
		mAdapter = new VanstockListAdapter(this, this);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A short tap never opens anything; it only hides the open action panel and
				// forgets it.
				if (mActions != null) {
					mActions.setVisibility(View.GONE);
					View actions = view.findViewById(R.id.rlActions);
					if (actions != null) {
						if (!mActions.getTag().equals(actions.getTag()))
							;
					}
					mActions = null;
				}

			}

		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggles this row's panel and hides the previous one if it belongs to another
				// position; returning true consumes the press, including on views with no
				// rlActions panel.
				View actions = view.findViewById(R.id.rlActions);
				if (actions == null)
					return true;
				actions.setVisibility(actions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				if (mActions != null) {
					if (!mActions.getTag().equals(actions.getTag()))
						mActions.setVisibility(View.GONE);
				}
				mActions = actions;
				return true;
			}
		});

		mButtonView = findViewById(R.id.rlButtons);
		// Hidden until at least one row is checked.
		mButtonView.setVisibility(View.GONE);

		mSearchView = (SearchView) findViewById(R.id.searchView);
		mSearchView.setSearchable(this);

		((Button) findViewById(R.id.btnSubmit)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Order matters: submitVanstock reads the selected flags, so selections are
				// cleared only after it returns.
				submitVanstock();
				mAdapter.clearSelections();
				clearButtons();
			}
		});

		((Button) findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAdapter.clearSelections();
				clearButtons();
			}
		});

		setBackButtonAndTitle(R.string.vs_vanstock);
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	private void copyVanstock(Vanstock vanstock) {
		vanstock.copyVanstockInTransaction(getHelper());
		refresh();
	}

	private List<Vanstock> getSearchResults() {
		List<Vanstock> source = Vanstock.findWithFilter(getHelper(), null, null, null);
		// Type 0 returns everything, 1 keeps records that are not allSent(), 2 keeps those that
		// are; any other type code yields an empty list.
		if (mStatus.type == 0)
			return source;

		List<Vanstock> theList = new ArrayList<Vanstock>();
		for (Vanstock vanstock : source) {
			if (mStatus.type == 1) {
				if (!vanstock.allSent())
					theList.add(vanstock);
			} else if (mStatus.type == 2) {
				if (vanstock.allSent())
					theList.add(vanstock);
			}
		}
		return theList;
	}

	@Override
	public void refresh() {
		// The search is cleared before the list is replaced, and setSearchArrayList drops the old
		// search snapshot so the next search starts from the fresh data.
		mSearchView.clearSearch();
		mAdapter.setSearchArrayList(getSearchResults());
		setTheTitle();
	}

	public void deleteVanstock(final Vanstock selected) {
		final DatabaseHelper helper = getHelper();

		mSdf.applyPattern("EEE, d MMM yyyy");
		CustomDialog customDialog = new CustomDialog(this);
		customDialog.setTitleResId(R.string.please_confirm);
		customDialog.setMessage(String.format("Delete Van Stock For %s with %d Entries?", mSdf.format(selected.createDate), selected.getVanstockEntryList().size()));
		customDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The list reloads only when delete reports success; choosing No leaves everything
				// unchanged.
				if (selected.delete(helper))
					refresh();
			}
		});
		customDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		customDialog.show();
	}

	private void setButtons() {
		mButtonView.setVisibility(View.VISIBLE);
		String submitText = getString(R.string.submit);
		// Counts entries, not records: two selected records with countEntries(true) of 3 and 2
		// label the button "(5)".
		int cnt = mAdapter.countSendableItems();
		((Button) findViewById(R.id.btnSubmit)).setText(submitText + " (" + cnt + ")");
	}

	private void clearButtons() {
		mButtonView.setVisibility(View.GONE);
		((Button) findViewById(R.id.btnSubmit)).setText("");
		mAdapter.clearSelections();
	}

	private static class ViewHolder {
		TextView txtJobNo;
		TextView txtDate;
		TextView txtUnsentCount;
		TextView txtWarning;
		TextView txtCount;
		ImageView imageSent;
		ImageView imageWarning;
		CheckBox chk1;
		Button btnCopy;
		Button btnDelete;
	}

	private void submitVanstock() {
		final DatabaseHelper helper = getHelper();
		try {
			mSubmitCount = 0;
			// All entry updates and the sending run in one transaction; a SQLException from any
			// step aborts it and is rethrown unchecked.
			Boolean res = TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					List<Message> messages = new ArrayList<Message>();
					for (Vanstock vanstock : mAdapter.mTheList) {
						// Taken per record, so every entry stamped in one record gets the same
						// sent date.
						Date sendingDate = new Date();
						if (vanstock.selected) {
							Message message = createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
							vanstock.populateMessage(helper, message);
							messages.add(message);
							for (VanstockEntry vse : vanstock.getVanstockEntryList()) {
								// Only entries not yet sent are stamped and counted, so a
								// resubmitted record adds nothing for entries already sent.
								if (!vse.isSent()) {
									vse.sentDate = sendingDate;
									vse.update(helper);
									mSubmitCount++;
								}
							}
						}
					}
					sendMessages(messages);
					return Boolean.TRUE;
				}
			});

			if (res.booleanValue()) {
				// Pluralises on counts above one: 3 gives "Submitted 3 van stock entries", while 1
				// and 0 both give "entry".
				CustomToast.makeText(this, String.format("Submitted %s van stock entr%s", mSubmitCount, mSubmitCount > 1 ? "ies" : "y"), Toast.LENGTH_LONG).show();
				refresh();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The type codes here must match the ones tested in getSearchResults; selecting "All" into
	 * mStatus is a side effect the first refresh relies on.
	 */
	private List<Status> getStatusList() {
		List<Status> list = new ArrayList<Status>();
		Status item;

		item = new Status();
		item.type = 0;
		item.desc = "All";
		list.add(item);

		item = new Status();
		item.type = 1;
		item.desc = "Unsent";
		list.add(item);

		item = new Status();
		item.type = 2;
		item.desc = "Sent";
		list.add(item);

		mStatus = list.get(0);

		return list;
	}

	/**
	 * mTheList is what the rows show; mOriginalList is the search snapshot, null until the first
	 * filter after each setSearchArrayList.
	 */
	private class VanstockListAdapter extends BaseAdapter implements Filterable {

		private LayoutInflater mInflater;
		protected List<Vanstock> mTheList;
		protected List<Vanstock> mOriginalList;
		private Searchable mSearchable;

		public VanstockListAdapter(Context context, Searchable searchable) {
			mInflater = LayoutInflater.from(context);
			mTheList = new ArrayList<Vanstock>();
			mSearchable = searchable;
		}

		private void clearSelections() {
			for (Vanstock spi : mTheList)
				spi.selected = false;
			notifyDataSetChanged();
		}

		/**
		 * Sums countEntries(true) over selected records; this is the number shown on the Submit
		 * button.
		 */
		public int countSendableItems() {
			int cnt = 0;
			for (Vanstock r : mTheList) {
				if (r.selected)
					cnt += r.countEntries(true);
			}
			return cnt;
		}

		/**
		 * Number of selected records; zero hides the button bar.
		 */
		private int getSelectedCount() {
			int n = 0;
			for (Vanstock r : mTheList) {
				if (r.selected)
					n++;
			}

			return n;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(R.layout.vanstock_list_row, null);
				holder = new ViewHolder();
				holder.btnDelete = (Button) view.findViewById(R.id.btnDelete);
				holder.btnCopy = (Button) view.findViewById(R.id.btnCopy);
				holder.chk1 = (CheckBox) view.findViewById(R.id.checkBox1);
				holder.imageSent = (ImageView) view.findViewById(R.id.imageSent);
				holder.imageWarning = (ImageView) view.findViewById(R.id.imageWarning);
				holder.txtDate = (TextView) view.findViewById(R.id.txtDate);
				holder.txtUnsentCount = (TextView) view.findViewById(R.id.txtUnsentCount);
				holder.txtJobNo = (TextView) view.findViewById(R.id.txtJobNo);
				holder.txtWarning = (TextView) view.findViewById(R.id.txtWarning);
				holder.txtCount = (TextView) view.findViewById(R.id.txtCount);
				view.setTag(holder);
			} else
				holder = (ViewHolder) view.getTag();

			// Every bind starts with the panel hidden, so a recycled row never shows another
			// record's open panel; the tag lets the long-press handler compare panels.
			final View actions = view.findViewById(R.id.rlActions);
			actions.setVisibility(View.GONE);

			if (position != -1) {
				actions.setTag(position);
				final Vanstock vanstock = mTheList.get(position);

				// Listeners are rebuilt on each bind because they capture this row's position and
				// panel.
				holder.btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (position != -1) {
							Vanstock vanstock = mTheList.get(position);
							deleteVanstock(vanstock);
						}
						actions.setVisibility(View.GONE);
					}
				});

				// Delete is offered only when countEntries(false) is zero.
				holder.btnDelete.setVisibility(vanstock.countEntries(false) > 0 ? View.GONE : View.VISIBLE);

				holder.btnCopy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (position != -1) {
							Vanstock vanstock = mTheList.get(position);
							copyVanstock(vanstock);
						}
						actions.setVisibility(View.GONE);
					}
				});

				holder.btnCopy.setVisibility(View.VISIBLE);

				if (!vanstock.isSendable())
					holder.chk1.setVisibility(View.GONE);
				else {
					holder.chk1.setVisibility(View.VISIBLE);
					// detach the listener while restoring the checked state of a recycled row
					holder.chk1.setOnCheckedChangeListener(null);
					holder.chk1.setChecked(mTheList.get(position).selected);
					holder.chk1.setOnCheckedChangeListener(checkedChangeListener);
				}

				if (vanstock.allSent()) {
					holder.imageSent.setVisibility(View.VISIBLE);
					holder.imageWarning.setVisibility(View.GONE);
					holder.txtWarning.setText("");
				} else {
					holder.imageSent.setVisibility(View.GONE);
					// The warning icon and "No Entries" text appear only for a record that is
					// neither all sent nor sendable.
					holder.imageWarning.setVisibility((vanstock.isSendable() ? View.GONE : View.VISIBLE));
					holder.txtWarning.setText(vanstock.isSendable() ? "" : "No Entries");
				}

				mSdf.applyPattern("EEE, d MMM yyyy");
				holder.txtDate.setText(mSdf.format(vanstock.createDate));
				holder.txtJobNo.setText(vanstock.jobNo);
				holder.txtUnsentCount.setText(String.valueOf(vanstock.countEntries(true)));
				holder.txtCount.setText(String.valueOf(vanstock.getVanstockEntryList().size()));
			}
			return view;
		}

		private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// One listener serves every row, so the row is found from the checkbox view at the
				// time of the event.
				int position = mListView.getPositionForView((View) buttonView);
				if (position != ListView.INVALID_POSITION) {
					mTheList.get(position).selected = isChecked;
					// The bar is shown and its count relabelled on every toggle while anything is
					// selected.
					if (mAdapter.getSelectedCount() == 0)
						clearButtons();
					else
						setButtons();
					notifyDataSetChanged();
				}
			}
		};

		private Filter mFilter;

		@Override
		public Filter getFilter() {
			// Created once and reused for every search.
			if (mFilter != null) return mFilter;
			return mFilter = new Filter() {

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Runs on the UI thread after filtering; null values become an empty list so
					// getCount stays valid.
					mTheList = (List<Vanstock>) results.values;
					if (mTheList == null)
						mTheList = new ArrayList<Vanstock>();

					notifyDataSetChanged();
					mSearchable.setTheTitle();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();

					// Differs from the row display format: a query of "/03/" matches records
					// created in March, since only the month sits between two slashes.
					SimpleDateFormat sdf = new SimpleDateFormat("EEE dd/MM/yyyy");

					ArrayList<Vanstock> FilteredArrList = new ArrayList<Vanstock>();

					// The snapshot is copied from whatever the list holds when the first query
					// arrives.
					if (mOriginalList == null)
						mOriginalList = new ArrayList<Vanstock>(mTheList);

					// An empty or null query restores the full snapshot.
					if (constraint == null || constraint.length() == 0) {
						results.count = mOriginalList.size();
						results.values = mOriginalList;
					} else {
						constraint = constraint.toString().toLowerCase();
						// Matches are taken from the snapshot, not the current list, so each
						// non-empty query searches the full list.
						for (int i = 0; i < mOriginalList.size(); i++) {
							Vanstock vanstock = mOriginalList.get(i);
							// A record matches if its job number or its formatted creation date
							// contains the lowercased query; the job number is tested first.
							if (vanstock.jobNo.toLowerCase().contains(constraint.toString()))
								FilteredArrList.add(vanstock);
							else if (sdf.format(vanstock.createDate).toLowerCase().contains(constraint.toString()))
								FilteredArrList.add(vanstock);
						}
						results.count = FilteredArrList.size();
						results.values = FilteredArrList;
					}
					return results;
				}
			};
		}

		/**
		 * New data invalidates the search snapshot, which is rebuilt on the next filter.
		 */
		public void setSearchArrayList(List<Vanstock> theList) {
			mTheList = theList;
			mOriginalList = null;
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
			// Ids are just positions, so they change whenever the list is filtered or reloaded.
			return position;
		}
	}

	/**
	 * Type is the code getSearchResults switches on; toString supplies the spinner's label.
	 */
	private class Status {
		Integer type;
		String desc;

		@Override
		public String toString() {
			return desc;
		}
	}

	@Override
	public void filter(CharSequence theText) {
		// Filter runs performFiltering off the UI thread, so the list and title change later, when
		// results are published.
		mAdapter.getFilter().filter(theText);
	}

	@Override
	public void setTheTitle() {
		// Reflects the current list, so after a search it counts only the matches.
		int cnt = mAdapter.getCount();
		setSubTitle(getString(R.string.vs_vanstock) + " (" + cnt + ")");
	}

	@Override
	public void onBackPressed() {
		// Back closes the open action panel first, then the submit bar, and only then finishes the
		// activity.
		if (mActions != null) {
			mActions.setVisibility(View.GONE);
			mActions = null;
		} else
			closeButtons();
	}

	private void closeButtons() {
		if (mButtonView.getVisibility() == View.VISIBLE)
			clearButtons();
		else
			finish();
	}

}
