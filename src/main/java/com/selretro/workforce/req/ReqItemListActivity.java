/*
 * Shows the items of one requisition, loaded from the REQ_ID extra, in a searchable list, and lets
 * the user add, edit and delete them while the requisition is being entered. onResume calls
 * refresh, which clears the search, reloads the requisition and its items, and hands them to
 * ReqItemAdapter. Typing in the SearchView goes through filter to the adapter's Filter, which
 * narrows the shown list and updates the subtitle count. A tap edits an item, and a long press
 * opens that row's actions with a delete button; mActions holds the one open actions panel shared
 * by both listeners. The side menu can also send a product update request to the server.
 */
package com.selretro.workforce.req;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import com.selretro.workforce.entities.req.ReqDetails;
import com.selretro.workforce.entities.req.ReqItemDetails;
import com.selretro.workforce.entities.req.staticcodes.ProductCodeVersion;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ReqItemListActivity extends StdActivity implements Refresh, Searchable {
	private String TAG = "ReqItemListActivity";

	/**
	 * The row actions panel currently open, if any; its tag is the row position set in getView,
	 * which is how the listeners tell whether a tap hit the same row.
	 */
	protected View mActions;
	private ListView mListView;
	private SearchView mSearchView;
	private ReqDetails mReqDetails;

	/**
	 * Positions of the add spinner entries: 0 is Special, 1 is Lookup, and 2 is the blank entry
	 * that does nothing.
	 */
	public static final int
		SPECIAL = 0,
		LOOKUP = 1,
		DO_NOTHING = 2;

	private ReqItemAdapter mAdapter;
	private DecimalFormat mDf = new DecimalFormat("###0.00");
	protected SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.req_item_list);

		Bundle extras = getIntent().getExtras();
		Integer reqId = extras.getInt("com.selretro.workforce.intent.extra.REQ_ID");
		mReqDetails = ReqDetails.findForId(getHelper(), reqId);

		mAdapter = new ReqItemAdapter(this, this);
		mListView = (ListView) findViewById(R.id.listView1);
		mListView.setAdapter(mAdapter);

		AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				boolean clickedActions = false;
				// A tap first closes any open actions panel; if the tapped row is the one whose
				// panel was open, the tap only closes it and does not open the editor.
				if (mActions != null) {
					mActions.setVisibility(View.GONE);
					View actions = view.findViewById(R.id.rlActions);
					if (actions != null && mActions.getTag().equals(actions.getTag()))
						clickedActions = true;
					mActions = null;
				}
				// Items can be edited only while the requisition is being entered.
				if (!clickedActions && mReqDetails.isEntering()) {
					ReqItemDetails item = (ReqItemDetails) mListView.getItemAtPosition(position);
					if (item != null)
						editReqItem(item);
				}
			}
		};
		mListView.setOnItemClickListener(itemClick);

		//Long press toggles the row's actions and closes any other open actions
		AdapterView.OnItemLongClickListener itemLongClick = new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				View actions = view.findViewById(R.id.rlActions);
				// Rows without an actions panel are ignored; returning true here and below
				// consumes the long press, so onItemClick does not also fire.
				if (actions == null)
					return true;
				int vis = actions.getVisibility();
				actions.setVisibility(vis == View.VISIBLE?View.GONE:View.VISIBLE);
				// Only one panel stays open: a different row's panel is hidden before this one
				// becomes mActions.
				if (mActions != null && !mActions.getTag().equals(actions.getTag()))
					mActions.setVisibility(View.GONE);
				mActions = actions;
				return true;
			}
		};
		mListView.setOnItemLongClickListener(itemLongClick);

		if (mReqDetails.isEntering()) {
			final Spinner spnAdd = new Spinner(this);
			spnAdd.setBackgroundResource(R.drawable.add_button);
			// The spinner serves as the add button; its width and margins are in pixels and are
			// smaller when isSmall() is true.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(isSmall() ? 49 : 60, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = isSmall() ? 5 : 12;
			params.leftMargin = 5;
			spnAdd.setLayoutParams(params);
			ArrayAdapter<String> spnAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String [] {"Special", "Lookup", ""});
			spnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnAdd.setAdapter(spnAdapter);
			spnAdd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected (AdapterView<?> parent, View view,
						final int which, long id) {
					if (which != DO_NOTHING) {
						if (which == SPECIAL) {
							addSpecial();
						} else if (which == LOOKUP) {
							addItem();
						}
						// Going back to the blank entry means choosing the same entry again is
						// still a change of selection, so onItemSelected fires for it again.
						spnAdd.setSelection(DO_NOTHING);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// Starting on the blank entry means the selection event the Spinner sends after layout
			// does nothing.
			spnAdd.setSelection(DO_NOTHING);
			replaceSubAction(spnAdd);
		}

		mSearchView = (SearchView) findViewById(R.id.searchView);
		mSearchView.setSearchable(this);
		setBackButtonAndTitle(R.string.rq_items);
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void buildMenu() {
		// The items from req_item_list_menu are appended to the menu already built, before the
		// base class lays it out.
		List<MenuData> menu = MenuBuilder.inflate(this, R.menu.req_item_list_menu);
		List<MenuData> curMenu = mMenuAdapter.getCurrentMenuList();

		for (int i = 0; i < menu.size(); i++) {
			curMenu.add(menu.get(i));
		}

		mMenuAdapter.setCurrentMenuList(curMenu);

		super.buildMenu();
	}

	@Override
	public void onMenuOptionSelected(MenuData menuData) {
		if (menuData.id == R.id.itemProductRequest) {
			makeProductUpdateRequest();
			getSlidingMenu().toggle();
		}
		// The base handler runs for every option, including the product update request.
		super.onMenuOptionSelected(menuData);
	}

	private void makeProductUpdateRequest() {
		final ProductCodeVersion VERSION = ProductCodeVersion.find(getHelper());
		// If a request is already flagged as sent, the user is asked to confirm first; otherwise
		// it is sent straight away.
		if (VERSION.updatedRequested) {
			new CustomDialog(this)
				.setTitle("Product update request already sent")
				.setMessage("Request again?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doProductUpdateRequest(VERSION);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
		} else {
			doProductUpdateRequest(VERSION);
		}
	}

	private void doProductUpdateRequest(ProductCodeVersion version) {
		try {
			// The flag is saved before the message is built and sent, so it stays set even when
			// sending throws.
			version.updatedRequested = true;
			version.update(getHelper());
			// The message goes to the server's requisition service, typed by the version's message
			// name, and carries a fixed string followed by the major and minor ids of the stored
			// product code version.
			Message message = createMessage(ToUser.SERVER, ToDestination.REQS_SERVICE);
			message.setType(version.getMessageName());
			message.writeUTF("2");
			message.writeInt(version.majorId);
			message.writeInt(version.minorId);
			sendMessage(message);
		} catch (Exception e) {
			Log.e(TAG, "Unable to send product update request", e);
			CustomToast.makeText(this, "Unable to send product update request", Toast.LENGTH_SHORT).show();
		}
	}

	private List<ReqItemDetails> getSearchResults() {
		return mReqDetails.refreshItems(getHelper());
	}

	@Override
	public void refresh() {
		// The search is cleared first so the adapter shows the full reloaded list; the requisition
		// is refreshed too, because isEntering decides whether editing and delete are allowed.
		mSearchView.clearSearch();
		mReqDetails.refresh(getHelper());
		List<ReqItemDetails> resultsList = getSearchResults();
		mAdapter.setSearchArrayList(resultsList);
		setTheTitle();
	}

	private void editReqItem(final ReqItemDetails item) {
		// Both editors get the item id, so they open the existing item rather than build a new
		// one.
		if (item.special) {
			Intent intent = new Intent(this, SpecialEditActivity.class);
			intent.putExtra("com.selretro.workforce.intent.extra.REQ_ITEM_ID", item.id);
			intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.rq_requisition));
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, ReqItemEditActivity.class);
			intent.putExtra("com.selretro.workforce.intent.extra.REQ_ITEM_ID", item.id);
			intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.rq_requisition));
			startActivity(intent);
		}
	}

	private void deleteItem(final ReqItemDetails item) {
		final DatabaseHelper helper = getHelper();
		new CustomDialog(this)
			.setTitle("Please Confirm")
			.setMessage(String.format("Delete Item - %s?", item.catId))
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The list reloads only when delete reports success.
					if (item.delete(helper))
						refresh();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
	}

	private void addSpecial() {
		Intent intent = new Intent(this, SpecialEditActivity.class);
		intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.rq_requisition));
		// A new special item is started with only the requisition id and no item id.
		intent.putExtra("com.selretro.workforce.intent.extra.REQ_ID", mReqDetails.id);
		startActivity(intent);
	}

	private void addItem() {
		// Adding a looked-up product starts at the product code lookup screen, which is passed
		// this requisition's id.
		Intent intent = new Intent(this, ProductCodeLookupActivity.class);
		intent.putExtra("com.selretro.workforce.intent.extra.REQ_ID", mReqDetails.id);
		intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.rq_requisition));
		startActivity(intent);
	}

	/**
	 * Adapter over the requisition's items. mOriginalList holds the full list set by
	 * setSearchArrayList and is used to restore the list when the search is cleared.
	 */
	class ReqItemAdapter extends BaseAdapter implements Filterable {

		protected LayoutInflater mInflater;
		/**
		 * mTheList is what the list shows: either the full list or the latest filter result.
		 */
		protected List<ReqItemDetails> mTheList;
		protected List<ReqItemDetails> mOriginalList;
		private Searchable mSearchable;
		private StdActivity mContext;

		public ReqItemAdapter(StdActivity context, Searchable searchable) {
			mContext = context;
			mSearchable = searchable;
			mTheList = new ArrayList<ReqItemDetails>();
			mInflater = LayoutInflater.from(context);
		}

		public void setSearchArrayList(List<ReqItemDetails> theSet) {
			// Both fields point at the same list here, so a later empty search restores exactly
			// this list.
			mTheList = theSet;
			mOriginalList = theSet;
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
			// Item ids are list positions, not database ids.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Rows are recycled: a new row caches its views in a ViewHolder stored as its tag, and
			// a recycled row reuses that holder. The special checkbox is display only.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.req_row, null);

				holder = new ViewHolder();
				holder.btnDelete = (Button) convertView.findViewById(R.id.btnDelete);
				holder.txtCatNo = (TextView) convertView.findViewById(R.id.txtCatNo);
				holder.txtDesc = (TextView) convertView.findViewById(R.id.txtDesc);
				holder.txtRequired = (TextView) convertView.findViewById(R.id.txtRequired);
				holder.txtOrdered = (TextView) convertView.findViewById(R.id.txtOrdered);
				holder.txtDelivered = (TextView) convertView.findViewById(R.id.txtDelivered);
				holder.chkSpecial = (CheckBox) convertView.findViewById(R.id.chkSpecial);
				holder.chkSpecial.setEnabled(false);
				holder.imgArrow = convertView.findViewById(R.id.rlImage);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final View actions = convertView.findViewById(R.id.rlActions);
			// Each bind hides the actions panel, so a recycled row never shows a panel left open
			// for another item.
			actions.setVisibility(View.GONE);

			if (position != -1) {
				// The click listeners compare this position tag against mActions.
				actions.setTag(position);
				final ReqItemDetails item = mTheList.get(position);

				holder.btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (position != -1) {
							// The item is read from mTheList at click time, so it is whatever sits
							// at this position in the list shown then.
							ReqItemDetails item = mTheList.get(position);
							deleteItem(item);
						}
						actions.setVisibility(View.GONE);
					}
				});
				// Delete and the edit arrow are shown only while the requisition is being entered.
				holder.btnDelete.setVisibility(mReqDetails.isEntering()?View.VISIBLE:View.GONE);
				holder.txtCatNo.setText(item.catId);
				holder.txtDesc.setText(item.description);
				//Required for marquee
				holder.txtDesc.setSelected(true);
				holder.txtRequired.setText(item.formatQuantity(mDf));
				holder.txtOrdered.setText(item.formatOrdered(mDf));
				holder.txtDelivered.setText(item.formatDelivered(mDf));
				holder.chkSpecial.setChecked(item.special);
				holder.imgArrow.setVisibility(mReqDetails.isEntering()?View.VISIBLE:View.GONE);
			}

			return convertView;
		}

		private Filter mFilter;

		@Override
		public Filter getFilter() {
			// One Filter is created on first use and then reused.
			if (mFilter != null) return mFilter;
			return mFilter = new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Null values come from a non-empty search over an empty list, where
					// performFiltering sets no results; they become an empty list. The subtitle is
					// then updated so its count matches what is shown.
					mTheList = (List<ReqItemDetails>) results.values;
					if (mTheList == null)
						mTheList = new ArrayList<ReqItemDetails>();

					ReqItemAdapter.this.notifyDataSetChanged();

					mSearchable.setTheTitle();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// performFiltering runs on a worker thread and publishResults on the UI
					// thread, so mTheList is replaced only in publishResults.
					final FilterResults results = new FilterResults();

					// Matching is a case-insensitive substring test on catId, then on description.
					// For example, a search for ab keeps an item with catId XAB1, and the else-if
					// adds an item that matches both only once.
					final ArrayList<ReqItemDetails> FILTERED_SET = new ArrayList<ReqItemDetails>();

					// The unfiltered list is captured here only if setSearchArrayList has not
					// set it yet. setSearchArrayList replaces this snapshot along with mTheList.
					if (mOriginalList == null) {
						mOriginalList = new ArrayList<ReqItemDetails>(mTheList);
					}
					// We implement here the filter logic
					if (constraint == null || constraint.length() == 0) {
						// No filter implemented we return all the list
						results.count = mOriginalList.size();
						results.values = mOriginalList;
					}
					else {
						// We perform filtering operation
						String value = constraint.toString().toLowerCase();

						// Each new search filters mOriginalList, the full unfiltered list.
						for (int i = 0; i < mOriginalList.size(); i++) {
							ReqItemDetails item = mOriginalList.get(i);

							if (item.catId.toLowerCase().contains(value)) {
								FILTERED_SET.add(item);
							} else if (item.description.toLowerCase().contains(value)) {
								FILTERED_SET.add(item);
							}

							// These are set inside the loop, so when mOriginalList is empty the
							// count and values are never set.
							results.count = FILTERED_SET.size();
							results.values = FILTERED_SET;
						}
					}
					return results;
				}
			};
		}
	}

	/**
	 * Caches one row's views so getView avoids repeated findViewById calls.
	 */
	private static class ViewHolder {
		Button btnDelete;
		TextView txtCatNo, txtDesc, txtRequired, txtOrdered, txtDelivered;
		CheckBox chkSpecial;
		View imgArrow;
	}

	@Override
	public void filter(CharSequence charSequence) {
		// Filtering runs asynchronously; the shown list and the title change when publishResults
		// runs.
		mAdapter.getFilter().filter(charSequence);
	}

	@Override
	public void setTheTitle() {
		// getCount reflects the filtered list, so the subtitle shows the number of matching items.
		int count = mAdapter.getCount();
		setSubTitle(getString(R.string.rq_items) + " (" + count + ")");
	}
}
