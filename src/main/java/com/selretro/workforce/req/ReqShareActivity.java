/*
 * Shows a searchable, tickable list of requisition users for one requisition and sends the server
 * a reallocation request for each ticked user. onCreate loads the requisition named by the REQ_ID
 * extra. onResume registers a data-update receiver and reloads all user codes into ReqUserAdapter.
 * Ticking a row sets that user's selected flag, and that flag drives the Share button's label and
 * visibility. Submit builds one REALLOCATE_REQ message per selected user in a database
 * transaction, then closes the screen. Refresh, from the button or the menu, asks the server for a
 * new user list, guarded by a stored flag; search text goes to the adapter's filter, which matches
 * first or second names.
 */
package com.selretro.workforce.req;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.DataUpdateBroadcastReceiver;
import com.selretro.workforce.MenuBuilder;
import com.selretro.workforce.MenuData;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.SearchView;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.req.ReallocateReqRequest;
import com.selretro.workforce.entities.req.ReqDetails;
import com.selretro.workforce.entities.req.staticcodes.ReqUserCode;
import com.selretro.workforce.entities.req.staticcodes.ReqUserCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;
import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements Refresh so the screen can be reloaded through refresh(), and Searchable so the
 * SearchView can push query text into filter().
 */
public class ReqShareActivity extends StdActivity implements  Refresh, Searchable {

    private ListView mListView;
    private ReqUserAdapter mAdapter;
    /**
     * Loaded in onCreate; shareReq copies its company, id, job number and engineer code into every
     * reallocation request.
     */
    private ReqDetails mReqDetails;
    private SearchView mSearchView;
    private View mButtonView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // inflate the layout
        setContentView(R.layout.req_share);
        //Get Details from the caller
        Bundle bundleExtras = getIntent().getExtras();
        // The screen needs the REQ_ID extra; without any extras, none of the fields below are
        // assigned.
        if (bundleExtras == null) return;
        // getInt yields 0 when the key is absent, so a bundle without REQ_ID looks up id 0.
        Integer repId = bundleExtras.getInt("com.selretro.workforce.intent.extra.REQ_ID"); //Req details
        mReqDetails = ReqDetails.findForId(getHelper(), repId);
        // Reloads the linked job details so that jobNo holds a value before shareReq reads it.
        mReqDetails.jobDetails.refresh(getHelper());
        // The activity serves both as the inflater context and as the Searchable that the filter
        // notifies after publishing results.
        mAdapter = new ReqUserAdapter(this, this);
        mListView = findViewById(R.id.listView1);
        mListView.setAdapter(mAdapter);
        mSearchView = findViewById(R.id.searchView);
        mSearchView.setSearchable(this);
        mButtonView = findViewById(R.id.rlButtons);
        Button btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Selections are cleared only after shareReq has
                                                    // read them, because shareReq builds its messages
                                                    // from the selected flags; reversing these calls
                                                    // would send nothing.
                                                    shareReq();
                                                    mAdapter.clearSelections();
                                                    clearButtons();
                                                }
                                            }
        );

        // Hidden until the first row is ticked; setButtons then shows it with the selection count.
        btnSubmit.setVisibility(View.GONE);
        Button btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    mAdapter.clearSelections();
                                                    clearButtons();
                                                }
                                            }
        );

        Button btnRefresh = findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    mAdapter.clearSelections();
                                                    clearButtons();
                                                    // Drops any selection, then asks the server for the
                                                    // user list; refreshUsers does nothing while an
                                                    // earlier request is still pending.
                                                    refreshUsers();
                                                }
                                            }
        );
        setBackButtonAndTitle(R.string.rq_users);

    }

    private void setButtons() {
        // Counts selected users in the list currently shown; for example, three ticked users give
        // the share label followed by " (3)".
        int selCount = mAdapter.getSelectedCount();
        String sBase = getString(R.string.rq_share);
        Button btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setText(sBase + " (" + selCount  + ")");
        btnSubmit.setVisibility(View.VISIBLE);
    }

    private  void clearButtons() {
        Button btnSubmit = findViewById(R.id.btnSubmit);
        // Besides hiding the button, this also clears every selection, so the hidden button and
        // the selected flags stay in step.
        btnSubmit.setText("");
        btnSubmit.setVisibility(View.GONE);
        mAdapter.clearSelections();
    }
    private List<ReqUserCode> getSearchResults() {
        // Returns every stored user code; no search text is applied here, because filtering
        // happens in the adapter.
        return ReqUserCode.findAll(getHelper());
    }

    private static class ViewHolder {

        TextView txtfirst;
        TextView txtSecond;
        CheckBox chk1;
    }
    
    @Override
    public void refresh() {
        // Clears the query so the reloaded full list is not shown under old search text.
        mSearchView.clearSearch();
        List<ReqUserCode> acList = getSearchResults();
        mAdapter.setSearchArrayList(acList);
    }

    private void shareReq() {

        try {
            // Builds and sends all messages inside one database transaction; any exception rolls
            // it back and is rethrown as a RuntimeException, so the screen only closes on success.
            boolean worked = TransactionManager.callInTransaction(getHelper().getConnectionSource(),new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    List<Message> messages = new ArrayList<>();
                    // Walks mTheList, the list on screen, so while a search is active, selected
                    // users hidden by the filter get no message.
                    for (ReqUserCode rsUser : mAdapter.mTheList) {
                        if (rsUser.selected) {

                            ReallocateReqRequest request = new ReallocateReqRequest();
                            request.companyNo = mReqDetails.companyNo;
                            request.reqId = mReqDetails.reqId;
                            // Only the first nine characters of the job number are sent; a job
                            // number shorter than nine makes substring throw, and the transaction
                            // rolls back.
                            request.jobNo = mReqDetails.jobDetails.jobNo.substring(0,9);
                            request.fromEngId = mReqDetails.engCode;
                            // Moves the requisition from its own engineer code to the selected
                            // user's engineer id.
                            request.toEngId = rsUser.engId;
                            byte[] data = XMLMarshaller.toXML(request);
                            Message message = createMessage(ToUser.SERVER, ToDestination.REQS_SERVICE);
                            message.setType("REALLOCATE_REQ");
                            // The payload is the XML length as an int followed by the XML bytes,
                            // so the receiver knows how many bytes to read.
                            message.writeInt(data.length);
                            message.writeBytes(data);
                            messages.add(message);
                        }
                    }
                    sendMessages(messages);
                    int recCount = messages.size();
                    // Only a count above one adds the plural "s": 2 gives "2 users", while 1 or 0
                    // give "1 user" or "0 user".
                    String msg = String.format("Requisition shared with %d user%s " , recCount, (recCount > 1) ? "s" : "" );
                    CustomToast.makeText(ReqShareActivity.this, msg , Toast.LENGTH_LONG).show();
                    return true;
                }
            });
            if (worked) { //Worked
                // The share screen closes only after the transaction has returned true.
                finish();
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    private void  refreshUsers() {
        // Loads the stored user-list version row; its updatedRequested flag marks a list request
        // as already sent.
        final ReqUserCodeVersion version = ReqUserCodeVersion.find(getHelper());
        // While the flag is set, this returns early, so repeated taps send only one request.
        if (version.updatedRequested) return;
        try {
            final DatabaseHelper helper = getHelper();
            boolean worked = TransactionManager.callInTransaction(helper.getConnectionSource(),new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // The flag is saved in the same transaction as the send, so an exception while
                    // building or sending rolls the flag back and a later refresh can try again.
                    version.updatedRequested = true;
                    version.update(helper);
                    Message message = createMessage(ToUser.SERVER, ToDestination.REQS_SERVICE);
                    message.setType("REQUEST_REQ_USERS");
                    message.writeUTF("1");
                    sendMessage(message);
                    return true;
                }
            });
            if (worked) { //Worked
                // The confirmation appears only once the transaction has completed.
                CustomToast.makeText(this, "Requsition User List Requested" , Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    // checkBox check changed listener to work with scrolling
    private  CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Maps the toggled checkbox back to its row position; INVALID_POSITION means the view
            // is not attached to a row, and the change is ignored.
            int getPosition = mListView.getPositionForView(buttonView);
            if (getPosition != ListView.INVALID_POSITION) {
                // The position indexes mTheList, the list the adapter shows, so it stays correct
                // while a filter is active.
                ReqUserCode rGetS = mAdapter.mTheList.get(getPosition);

                rGetS.selected = isChecked;
                // With zero selected, the submit button is hidden; otherwise its label shows the
                // new count.
                if (mAdapter.getSelectedCount() == 0) {
                    clearButtons();
                } else {
                    setButtons();
                }
                // Rebinds the visible rows so every checkbox matches its selected flag.
                mAdapter.notifyDataSetChanged();
            }

        }
    };



    /**
     * mTheList is what the list shows, mOriginalList is the unfiltered copy the filter searches,
     * and each entry's selected flag holds its tick state across scrolling and filtering.
     */
    class ReqUserAdapter extends BaseAdapter implements Filterable {
        private Searchable mSearchable;
        protected List<ReqUserCode> mOriginalList;
        protected LayoutInflater mInflater;
        protected List<ReqUserCode> mTheList;

        public ReqUserAdapter(StdActivity activity, Searchable searchable) {
            mSearchable = searchable;
            mTheList = new ArrayList<>();
            mInflater = LayoutInflater.from(activity);
        }
        /**
         * Resets every shown user, then redraws so no checkbox stays ticked.
         */
        private void clearSelections() {
            for (ReqUserCode rd : mTheList) {
                if (rd.selected) {
                    rd.selected = false;
                }
            }
            notifyDataSetChanged();
        }

        private int getSelectedCount() {
            int recs = 0;
            for (ReqUserCode rd : mTheList) {
                if (rd.selected) {
                    recs ++;
                }
            }
            return recs;
        }
        /**
         * Created on the first getFilter call and reused after that.
         */
        private Filter mFilter;

        @Override
        public Filter getFilter() {
            if (mFilter != null) return mFilter;
            return mFilter = new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                    // Replaces the shown list with the filter result; a null result, which happens
                    // when a query runs over an empty saved list, becomes an empty list.
                    mTheList = (List<ReqUserCode>) results.values;
                    if (mTheList == null) {
                        mTheList = new ArrayList<>();
                    }
                    notifyDataSetChanged();
                    // Notifies the Searchable after each result; in this activity setTheTitle does
                    // nothing.
                    mSearchable.setTheTitle();
                }

                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    Filter.FilterResults results = new Filter.FilterResults();
                    ArrayList<ReqUserCode> FilteredArrList = new ArrayList<>();

                    // On the first filter after setSearchArrayList, the current list is copied;
                    // every later query searches that copy, not an earlier filtered result.
                    if (mOriginalList == null) {
                        mOriginalList = new ArrayList<>(mTheList); // saves the
                        // original data
                        // in mOriginalList
                    }


                    if (constraint == null || constraint.length() == 0) {
                        // An empty or null query restores the full saved list.
                        results.count = mOriginalList.size();
                        results.values = mOriginalList;
                    } else {
                        // The following will filter on the overall filter criteria
                        constraint = constraint.toString().toLowerCase();
                        for (int i = 0; i < mOriginalList.size(); i++) {
                            ReqUserCode data = mOriginalList.get(i);
                            // Does a case-insensitive substring match on first name, falling back
                            // to second name; for example, the query "AN" becomes "an" and keeps a
                            // user whose first or second name contains "an" in any case, added
                            // once.
                            String fName =(data.firstName).toLowerCase();
                            // Perform filter on the required fields

                            if (fName.contains(constraint.toString())) {
                                FilteredArrList.add(data);
                            } else
                            {
                                fName = (data.secondName).toLowerCase();
                                if (fName.contains(constraint.toString())) {
                                    FilteredArrList.add(data);
                                }
                            }
                            // Set on every pass, so after the loop they hold the final matches; if
                            // the saved list is empty they are never set.
                            results.count = FilteredArrList.size();
                            results.values = FilteredArrList;
                        }
                    }
                    return results;
                }
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.req_share_row, null);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();

                holder.chk1 = convertView.findViewById(R.id.checkBox1);
                holder.txtfirst =  convertView.findViewById(R.id.txtFirst);
                holder.txtSecond =  convertView.findViewById(R.id.txtSecond);
                
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the views.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            if (position != ListView.INVALID_POSITION) {

                // The position indexes the filtered list currently shown, not mOriginalList.
                ReqUserCode ruc = mTheList.get(position);
                holder.chk1.setVisibility(View.VISIBLE);
                holder.chk1.setOnCheckedChangeListener(null); // remove the listener before changing check state
                holder.chk1.setChecked(ruc.selected);
                holder.chk1.setOnCheckedChangeListener(checkedChangeListener); // replace the listener

                holder.txtfirst.setText(ruc.firstName);
                holder.txtSecond.setText(ruc.secondName);
            }
            return convertView;
        }

        public void setSearchArrayList(List<ReqUserCode> arrayList) {
            mTheList = arrayList;
            // the next filter takes a fresh copy of the new data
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
            // The row position doubles as the id, so ids change when the list is filtered.
            return position;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Listens for the "Data Update" broadcast only while the screen is in front; onPause
        // unregisters it.
        IntentFilter receiverFilter = new IntentFilter("Data Update");
        mReceiver = new DataUpdateBroadcastReceiver(this);

        // From Android 13 (TIRAMISU), a receiver registered at run time must state whether other
        // apps may send to it; this one is registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, receiverFilter,Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mReceiver, receiverFilter);
        }
        // Reloads the users each time the screen comes back to the front.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must pair with the registration in onResume, because unregistering a receiver that is
        // not registered throws.
        unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    private DataUpdateBroadcastReceiver mReceiver;

    @Override
    public void setTheTitle() {
        // Not required
    }

    @Override
    protected void buildMenu() {
        // Appends this screen's menu entries after the current ones, before the base class builds
        // the menu.
        List<MenuData> addItems = MenuBuilder.inflate(this, R.menu.req_share_menu);

        List<MenuData> menuItems  = mMenuAdapter.getCurrentMenuList();
        for (int i = 0; i < addItems.size(); i++) {
            menuItems.add(addItems.get(i));
        }
        mMenuAdapter.setCurrentMenuList(menuItems);
        super.buildMenu();
    }

    @Override
    public void onMenuOptionSelected(MenuData data) {
        if (data.id == R.id.itemRefreshUsers) {
            refreshUsers();
            // Closes the sliding menu after requesting a refresh; super still runs for every item.
            getSlidingMenu().toggle();
        } 
        super.onMenuOptionSelected(data);
    }



    @Override
    public void filter(CharSequence sequence) {
        // Filtering runs asynchronously, and its results arrive through publishResults.
        mAdapter.getFilter().filter(sequence);
    }
}
