/*
 * Lists requisitions for one status and, when given, one job, and lets the user open, delete, or
 * multi-select and submit them. onCreate reads the extras, builds the inner adapter and wires row
 * taps, long presses and the submit/cancel bar. onResume reloads through refresh and registers a
 * "Data Update" receiver, which onPause unregisters. The search view drives the adapter's Filter.
 * Each row checkbox sets a selected flag on its ReqDetails, and submitReqs later reads that flag.
 * At most one row's action panel is open at a time; it is tracked in mActions, which the tap,
 * long-press and back handlers all consult.
 */
package com.selretro.workforce.req;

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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.App;
import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.DataUpdateBroadcastReceiver;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.SearchView;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.req.ReqDetails;
import com.selretro.workforce.entities.req.ReqStatus;
import com.selretro.workforce.entities.req.staticcodes.ReqStatusCode;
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

public class ReqListActivity extends StdActivity implements Refresh, Searchable {

    private final String LOG_TAG = getClass().getSimpleName();

    private ListView mListView;
    private ReqListAdapter mAdapter;
    /**
     * Null when no job id was passed; the add-requisition action is only offered when this is set.
     */
    private JobDetails mJobDetails;
    /**
     * Null means no status restriction; setTheTitle then shows "All".
     */
    private ReqStatusCode mReqStatusCode;
    private SearchView mSearchView;
    private DataUpdateBroadcastReceiver mReceiver;
    /**
     * Submit/cancel bar, hidden until at least one row is selected.
     */
    private View mButtonView;

    protected SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    /**
     * Action panel of the row last expanded by a long press, or null. Its tag holds the row
     * position set in getView, so comparing tags tells whether a later tap hit the same row.
     */
    private View mActions = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.req_list);

        final Bundle bundle = getIntent().getExtras();
        // With no default, getInt returns 0 when the key is absent, so the lookup below is skipped
        // only when -1 was passed explicitly.
        final Integer reqStatusId = bundle.getInt("com.selretro.workforce.intent.extra.REQ_STATUS_ID");
        // A missing job id falls back to -1, which leaves mJobDetails null.
        final Integer jobDetailsId = bundle.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", -1);

        if (reqStatusId != -1) {
            mReqStatusCode = ReqStatusCode.findForId(getHelper(), reqStatusId);
        }

        if (jobDetailsId != -1) {
            mJobDetails = JobDetails.findForId(getHelper(), jobDetailsId);
        }

        mAdapter = new ReqListAdapter(this, this);
        mListView = findViewById(R.id.listView1);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position,
                                    long id) {
                boolean returnNow = false;

                // A tap first closes any open panel. If the tap hits the row that owns that panel,
                // it only closes it. Example: long-press row 3 (tag 3), then tap row 3 and the
                // panel hides with nothing opened; tap row 5 instead and row 3's panel hides while
                // row 5's requisition opens.
                if(mActions != null) {
                    mActions.setVisibility(View.GONE);
                    final View rlActions = view.findViewById(R.id.rlActions);
                    if(rlActions != null) {
                        if(mActions.getTag().equals(rlActions.getTag())) {
                            returnNow = true;
                        }
                    }

                    mActions = null;
                }

                if(!returnNow) {
                    ReqDetails details = (ReqDetails)mListView.getItemAtPosition(position);
                    viewReq(details);
                }
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                                           final View view, int position, long id) {

                // Rows without a panel still consume the long press; returning true keeps it from
                // also being delivered as a tap.
                final View rlActions = view.findViewById(R.id.rlActions);
                if(rlActions == null) {
                    return true;
                }

                // Toggles, so a second long press on the same row hides its panel again.
                rlActions.setVisibility(rlActions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

                // Hides the previously open panel of another row, so only one panel is visible at
                // a time.
                if(mActions != null && !mActions.getTag().equals(rlActions.getTag())) {
                    mActions.setVisibility(View.GONE);
                }

                // mActions keeps this panel even when the toggle just hid it, so the next tap on
                // this row only clears mActions and does not open the requisition.
                mActions = rlActions;

                return true;
            }
        });

        mSearchView = findViewById(R.id.searchView);
        mSearchView.setSearchable(this);
        mButtonView = findViewById(R.id.rlButtons);
        mButtonView.setVisibility(View.GONE);

        Button btn = findViewById(R.id.btnSubmit);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // submitReqs reads the selected flags, so selections may only be cleared after it
                // runs.
                submitReqs();
                mAdapter.clearSelections();
                clearButtons();
            }
        });

        btn = findViewById(R.id.btnCancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.clearSelections();
                clearButtons();
            }
        });

        // ReqUtility.createAndShow needs mJobDetails, so the add action exists only for a
        // job-scoped list.
        if (mJobDetails != null) {
            setSubAction(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addRequisition();
                }
            });
        }

        setBackButtonAndTitle(R.string.rq_req_list);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads before the receiver is registered. The "Data Update" action string must match
        // what senders broadcast.
        refresh();
        IntentFilter intentFilter = new IntentFilter("Data Update");
        mReceiver = new DataUpdateBroadcastReceiver(this);

        // From API 33, dynamically registered receivers for non-system broadcasts need an export
        // flag; RECEIVER_EXPORTED also admits broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the registration in onResume; mReceiver is recreated on every resume.
        unregisterReceiver(mReceiver);
        mReceiver = null;
    }
    private List<ReqDetails> getSearchResults() {
        return ReqDetails.findForStatusAndJob(getHelper(), mReqStatusCode, mJobDetails);
    }

    @Override
    public void refresh() {
        // Clears the query box because the list loaded below is unfiltered; setSearchArrayList
        // also drops the adapter's old unfiltered snapshot.
        mSearchView.clearSearch();
        List<ReqDetails> searchResults = getSearchResults();
        mAdapter.setSearchArrayList(searchResults);
        // The title shows the adapter count, so it must be set after the new list is in place.
        setTheTitle();
    }

    @Override
    public void filter(CharSequence s) {
        // Android Filter runs performFiltering off the UI thread and publishResults on it; the
        // title is updated from publishResults.
        mAdapter.getFilter().filter(s);
    }

    private void viewReq(ReqDetails details) {
        Intent intent = new Intent(this, ReqActivity.class);
        // Passes the database id, not the displayed reqId text.
        intent.putExtra("com.selretro.workforce.intent.extra.REQ_ID", details.id);
        intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.rq_req_list_short));
        if (isIntentAvailable(this, intent)) {
            startActivity(intent);
        }
    }

    private void addRequisition() {
        ReqUtility.createAndShow(this, mJobDetails, getString(R.string.rq_req_list_short));
    }

    public void deleteReq(final ReqDetails details) {
        final DatabaseHelper helper = getHelper();

        // Only a Yes button is set; the list reloads only when delete reports success.
        new CustomDialog(this)
                .setTitleResId(R.string.please_confirm)
                .setMessage(String.format("Delete Requisition with %d Entries?", details.getReqItemDetailsList().size()))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (details.delete(helper)) {
                            refresh();
                        }
                    }
                })
                .show();
    }
    private void submitReqs() {
        try {
            // All selected requisitions are updated and messaged in one ORMLite transaction, so an
            // exception inside call rolls back every status change. The resulting SQLException is
            // rethrown unchecked.
            Boolean b = TransactionManager.callInTransaction(getHelper().getConnectionSource(),
                    new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            List<Message> messages = new ArrayList<>();
                            List<ReqDetails> theList;
                            Message message;
                            int items = 0;
                            String submittedText;

                            theList = mAdapter.mTheList;
                            // Walks only the currently shown, possibly filtered, list; a selected
                            // requisition hidden by the filter is not submitted.
                            for (ReqDetails details : theList) {
                                if (details.selected) {
                                    details.dateSubmitted = new Date();
                                    details.reqStatusCode = ReqStatusCode.find(getHelper(), ReqStatus.SUBMITTED);
                                    details.update(getHelper());

                                    // Each submitted requisition gets its own message to the
                                    // server's requisition service, filled by populateMessage.
                                    message = createMessage(ToUser.SERVER, ToDestination.REQS_SERVICE);
                                    details.populateMessage(message);
                                    messages.add(message);
                                }
                            }

                            sendMessages(messages);

                            items = messages.size();
                            // For example, 1 item gives "Submitted 1 requisition" and 3 give
                            // "Submitted 3 requisitions".
                            submittedText = String.format("Submitted %d requisition%s", items, items > 1 ? "s" : "");
                            CustomToast.makeText(ReqListActivity.this, submittedText, Toast.LENGTH_LONG).show();

                            return true;
                        }
                    });

            // call returns true whenever it completes, so the list reloads after every committed
            // submit.
            if (b) {
                refresh();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Caches one recycled row's views. isVixen is read once when the row is inflated and is passed
     * to getJob on every bind.
     */
    private static class ViewHolder {
        TextView txtSupName;
        TextView txtJobNo;
        TextView txtOrderNo;
        TextView txtReqId;
        TextView txtStatus;
        TextView txtCount;
        CheckBox chk1;
        ImageView imageStatus;
        boolean isVixen;
        Button btnDelete;
    }
    /**
     * mTheList is what the ListView shows. mOriginalList is the unfiltered snapshot, created at
     * the first filter after a load and reset to null by setSearchArrayList.
     */
    class ReqListAdapter extends BaseAdapter implements Filterable {
        protected LayoutInflater mInflater;
        protected List<ReqDetails> mTheList;
        protected List<ReqDetails> mOriginalList;
        private StdActivity mContext;
        private Searchable mSearchable;
        /**
         * One listener is shared by all row checkboxes. It finds its row from the view's position,
         * which is invalid once the view is detached from the list.
         */
        private CompoundButton.OnCheckedChangeListener checkedChangeListener =
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int position = mListView.getPositionForView(buttonView);

                        if (position == AdapterView.INVALID_POSITION) {
                            return;
                        }

                        ReqDetails details = mTheList.get(position);
                        details.selected = isChecked;

                        // The bar follows the selection count, e.g. it hides when the last box is
                        // unticked and shows again when any box is ticked.
                        if (mAdapter.getSelectedCount() == 0) {
                            clearButtons();
                        } else {
                            setButtons();
                        }

                        notifyDataSetChanged();
                    }
                };

        public ReqListAdapter(StdActivity context, Searchable searchable) {
            this.mContext = context;
            this.mSearchable = searchable;
            mTheList = new ArrayList<>();
            this.mInflater = LayoutInflater.from(context);
        }

        /**
         * Only rows in the current, possibly filtered, list are unselected; filtered-out objects
         * keep their flag.
         */
        private void clearSelections() {
            for (ReqDetails details : mTheList) {
                details.selected = false;
            }

            ReqListAdapter.this.notifyDataSetChanged();
        }
        private int getSelectedCount() {
            int count = 0;
            for (ReqDetails details : mTheList) {
                if (details.selected) {
                    ++count;
                }
            }

            return count;
        }

        private Filter mFilter;

        @Override
        public Filter getFilter() {
            // Created once and reused for every query.
            if (mFilter != null) return mFilter;
            Filter filter = new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // values is null when performFiltering set nothing, e.g. a non-empty query
                    // over an empty snapshot; the list is then replaced with an empty one.
                    mTheList = (List<ReqDetails>) results.values; // has the filtered values
                    if (mTheList == null) {
                        mTheList = new ArrayList<>();
                    }

                    notifyDataSetChanged(); // notifies the data with new filtered values
                    mSearchable.setTheTitle();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults(); // Holds the results of a filtering operation in values
                    ArrayList<ReqDetails> FilteredArrayNames = new ArrayList<>();

                    // The snapshot comes from whatever mTheList holds at the first filter after a
                    // load, so later queries always search the full loaded set.
                    if (mOriginalList == null) {
                        mOriginalList = new ArrayList<>(mTheList);
                    }

                    if (constraint == null || constraint.length() == 0) {
                        results.count = mOriginalList.size();
                        // An empty query hands back the snapshot itself, so afterwards mTheList
                        // and mOriginalList are the same list object.
                        results.values = mOriginalList;
                    } else {
                        // Case-insensitive substring match on reqId, supplier, job, order number
                        // and status text. The else-if chain adds a row once even if several
                        // fields match, e.g. "ab" matches reqId "XAB12".
                        constraint = constraint.toString().toLowerCase();
                        final boolean isVixen = ((App) getApplicationContext()).isVixen();
                        for (int i = 0; i < mOriginalList.size(); i++) {
                            ReqDetails details = mOriginalList.get(i);
                            if (details.reqId.toLowerCase().contains(constraint)) {
                                FilteredArrayNames.add(details);
                            } else if (details.supplierCode.getDisplayDetails().toLowerCase().contains(constraint)) {
                                FilteredArrayNames.add(details);
                            } else if (details.jobDetails.getJob(isVixen).toLowerCase().contains(constraint)) {
                                FilteredArrayNames.add(details);
                            } else if (details.getOrderNo().toLowerCase().contains(constraint)) {
                                FilteredArrayNames.add(details);
                            } else if (details.reqStatusCode.description.toLowerCase().contains(constraint)) {
                                FilteredArrayNames.add(details);
                            }
                            // Assigned inside the loop, so with an empty snapshot results stay
                            // unset.
                            results.count = FilteredArrayNames.size();
                            results.values = FilteredArrayNames;
                        }
                    }

                    return results;
                }
            };

            return mFilter = filter;
        }
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.req_list_row, null);
                holder = new ViewHolder();
                holder.isVixen = ((App) getApplicationContext()).isVixen();
                holder.btnDelete = (Button) convertView.findViewById(R.id.btnDelete);
                holder.chk1 = convertView.findViewById(R.id.checkBox1);
                holder.imageStatus = convertView.findViewById(R.id.imageStatus);

                holder.txtReqId = (TextView) convertView.findViewById(R.id.txtReqId);
                holder.txtCount = convertView.findViewById(R.id.txtCount);
                holder.txtSupName = convertView.findViewById(R.id.txtSupName);
                holder.txtJobNo = convertView.findViewById(R.id.txtJobNo);
                holder.txtOrderNo = (TextView) convertView.findViewById(R.id.txtOrderNo);
                holder.txtStatus = convertView.findViewById(R.id.txtStatus);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final View actions = convertView.findViewById(R.id.rlActions);

            // Every bind hides the panel, so a recycled view never shows a panel that was opened
            // on another row.
            actions.setVisibility(View.GONE);

            if (position == AdapterView.INVALID_POSITION) {
                return convertView;
            }

            // Position tag compared by the tap and long-press handlers.
            actions.setTag(position);
            final ReqDetails details = mTheList.get(position);

            // Reassigned on every bind so the click captures this bind's position rather than a
            // recycled one.
            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position != AdapterView.INVALID_POSITION) {
                        final ReqDetails details = mTheList.get(position);
                        ReqListActivity.this.deleteReq(details);
                    }

                    actions.setVisibility(View.GONE);
                }
            });

            // Delete is offered only for requisitions still being entered.
            holder.btnDelete.setVisibility(details.isEntering() ? View.VISIBLE : View.GONE);

            // Only entering requisitions with at least one item can be selected; other rows show
            // the status icon in that slot instead.
            if (details.isEntering() && details.getReqItemDetailsList().size() > 0) {
                holder.chk1.setVisibility(View.VISIBLE);
                // Detaching the listener before setChecked stops a recycled checkbox from firing
                // and changing the flag of whichever requisition it showed before.
                holder.chk1.setOnCheckedChangeListener(null);
                holder.chk1.setChecked((mTheList.get(position)).selected);
                holder.chk1.setOnCheckedChangeListener(checkedChangeListener);
                holder.imageStatus.setVisibility(View.INVISIBLE);
            } else {
                holder.imageStatus.setVisibility(View.VISIBLE);
                holder.chk1.setVisibility(View.INVISIBLE);
            }

            int statusImageId = ReqStatusCode.getImageResource(details.reqStatusCode);

            holder.imageStatus.setImageResource(statusImageId);
            parent.invalidateDrawable(holder.imageStatus.getDrawable());

            holder.txtReqId.setText(details.reqId);
            holder.txtCount.setText(String.valueOf(details.getReqItemDetailsList().size()));
            holder.txtSupName.setText(details.supplierCode.getDisplayDetails());
            holder.txtSupName.setSelected(true);
            holder.txtJobNo.setText(details.jobDetails.getJob(holder.isVixen));
            holder.txtOrderNo.setText(details.getOrderNo());
            holder.txtStatus.setText(details.reqStatusCode.description);

            return convertView;
        }

        public void setSearchArrayList(List<ReqDetails> results) {
            this.mTheList = results;
            // the unfiltered copy is rebuilt from the new list on the next filter
            this.mOriginalList = null;
            notifyDataSetChanged();
        }

        public int getCount() {
            return mTheList.size();
        }

        public Object getItem(int position) {
            return mTheList.get(position);
        }

        public long getItemId(int position) {
            // Ids are positions, so they change when filtering reorders the list.
            return position;
        }

    }

    /**
     * Subtitle is the status description or "All" plus the shown count, e.g. "All (12)"; after
     * filtering this is the filtered count.
     */
    @Override
    public void setTheTitle() {
        final int count = mAdapter.getCount();
        final String status = mReqStatusCode != null ? mReqStatusCode.description : "All";
        setSubTitle(status + " (" + count + ")");
    }

    /**
     * Back closes an open action panel first; only a second press finishes the activity.
     */
    public void onBackPressed() {
        if (mActions != null) {
            mActions.setVisibility(View.GONE);
            mActions = null;
        } else {
            finish();
        }
    }

    /**
     * Labels the submit button with the selection count, e.g. two ticked rows give the submit text
     * followed by " (2)".
     */
    private void setButtons() {
        mButtonView.setVisibility(View.VISIBLE);
        int selectedCount = mAdapter.getSelectedCount();
        final String waste = getString(R.string.submit);

        Button btn = findViewById(R.id.btnSubmit);
        btn.setText(waste + " (" + selectedCount + ")");
    }
    /**
     * Hides the bar, blanks the button label and unselects every shown row.
     */
    private void clearButtons() {
        mButtonView.setVisibility(View.GONE);

        Button btn = findViewById(R.id.btnSubmit);
        btn.setText("");

        mAdapter.clearSelections();
    }
}
