/*
 * Shows the deliveries recorded against one requisition. From the list the user can open a
 * delivery, add one, delete unsent ones, and tick sendable unsent rows to submit them in a single
 * database transaction. onCreate loads the requisition from the REQ_ID extra and wires up the list
 * and the submit/cancel bar. onResume registers a "Data Update" receiver and calls refresh, which
 * reloads the requisition and its deliveries and hides the submit bar. Selection state lives in
 * the selected flag of each DelDetails in the adapter's list, so every refresh swaps in a newly
 * fetched list. The receiver is registered in onResume and unregistered in onPause, so those two
 * calls must stay paired.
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
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.req.DelDetails;
import com.selretro.workforce.entities.req.ReqDetails;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;
import com.j256.ormlite.misc.TransactionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class DeliveryListActivity extends StdActivity implements Refresh {

    private ListView mListView;
    private TextView mTxtReqId, mTxtJobNo, mTxtSupplier, mTxtOrderNo;
    private ReqDetails mReqDetails;
    private View mSubmitView;
    private DeliveryListAdapter mAdapter;
    private DataUpdateBroadcastReceiver mReceiver;
    /**
     * One formatter serves both date columns. getView switches its pattern before each use, so
     * after any row is drawn the pattern is left at "dd/MM/yyyy HH:mm".
     */
    protected SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_list);

        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when the key is absent. The extras bundle itself is dereferenced
        // directly, so the starting intent must carry extras.
        Integer reqId = extras.getInt("com.selretro.workforce.intent.extra.REQ_ID");

        // Every later step reads this one requisition: the header, refresh, addDelivery and the
        // delivery lookups.
        mReqDetails = ReqDetails.findForId(getHelper(), reqId);

        App app = (App)getApplicationContext();

        mTxtReqId = (TextView) findViewById(R.id.txtReqId);
        mTxtJobNo = (TextView) findViewById(R.id.txtJobNo);
        mTxtSupplier = (TextView) findViewById(R.id.txtSupplier);
        mTxtOrderNo = (TextView) findViewById(R.id.txtOrderNo);

        mTxtReqId.setText(mReqDetails.reqId);
        mTxtJobNo.setText(mReqDetails.jobDetails.getJob(app.isVixen()));
        mTxtSupplier.setText(mReqDetails.supplierCode.getDisplayDetails());
        mTxtOrderNo.setText(mReqDetails.getOrderNo());

        mAdapter = new DeliveryListAdapter(this);
        mListView = (ListView) findViewById(R.id.listView1);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through the adapter's getItem, so this is the DelDetails
                // at that index of mTheList.
                DelDetails del = (DelDetails) mListView.getItemAtPosition(position);
                if (del != null) {
                    viewDelivery(del);
                }
            }
        });

        mSubmitView = findViewById(R.id.layoutBtns);

        Button b = (Button) findViewById(R.id.btnSubmit);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order matters here. submitDeliveries reads the selected flags from
                // mAdapter.mTheList, so clearing the selections first would submit nothing.
                submitDeliveries();
                mAdapter.clearSelections();
                clearButtons();
            }
        });

        b = (Button) findViewById(R.id.btnCancel);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAdapter.clearSelections();
                clearButtons();
            }
        });

        setBackButtonAndTitle(R.string.rq_deliveries);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter("Data Update");
        mReceiver = new DataUpdateBroadcastReceiver(this);
        // From API 33 (TIRAMISU) a receiver for non-system broadcasts must be registered with an
        // export flag. RECEIVER_EXPORTED lets the "Data Update" broadcast reach it from outside
        // the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
        refresh();
    }


    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(mReceiver);
        // Nulled here because onResume builds a fresh receiver each time the activity resumes.
        mReceiver = null;
    }

    private List<DelDetails> getSearchResults() {
        return DelDetails.findForReq(getHelper(), mReqDetails);
    }

    @Override
    public void refresh() {
        //Make sure related entities are refreshed
        mReqDetails.refresh(getHelper());
        // The status code is reloaded on its own, alongside the requisition, before
        // allowDeliveries is consulted below.
        mReqDetails.reqStatusCode.refresh(getHelper());
        List<DelDetails> dels = getSearchResults();

        mAdapter.setSearchArrayList(dels);

        // The add action is offered only while the requisition allows deliveries. Otherwise it is
        // removed, so the user cannot create one.
        if ( mReqDetails.allowDeliveries() ) {
            setSubAction(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addDelivery();
                }
            });
        } else {
            removeSubAction();
        }
        // The submit bar starts hidden after each reload. It reappears only once a row is ticked
        // in the new list.
        mSubmitView.setVisibility(View.GONE);
    }

    private void viewDelivery(DelDetails del) {
        Intent intent = new Intent(this, DeliveryActivity.class);
        intent.putExtra("com.selretro.workforce.intent.extra.DEL_ID", del.id);
        intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.rq_deliveries));
        startActivity(intent);
    }

    private void setButtons() {
        mSubmitView.setVisibility(View.VISIBLE);
        // The count is rebuilt by scanning the whole list. For example, two ticked rows give the
        // submit text followed by " (2)".
        int selected = mAdapter.getSelectedCount();
        String text = getString(R.string.submit);
        Button b = (Button) findViewById(R.id.btnSubmit);
        b.setText(text + " (" + selected +  ")");
    }

    private void clearButtons() {
        mSubmitView.setVisibility(View.GONE);
        Button b = (Button) findViewById(R.id.btnSubmit);
        b.setText("");
        // This also resets every row's selected flag and redraws the list, so hiding the bar
        // always drops the selection with it.
        mAdapter.clearSelections();
    }

    private void addDelivery() {
        // If the requisition already has an unsent delivery, that one is reopened rather than
        // created again. Only when none exists is a new delivery created before the detail screen
        // opens.
        DelDetails delivery = DelDetails.findUnsent(getHelper(), mReqDetails);

        if (delivery != null) {
            CustomToast.makeText(this, "Unsent delivery already exists. Opening existing.", Toast.LENGTH_LONG).show();
        } else delivery = DelDetails.create(getHelper(), mReqDetails);

        viewDelivery(delivery);
    }

    /**
     * Row selection is stored on the DelDetails objects themselves, so this adapter keeps no
     * separate selection set.
     */
    private class DeliveryListAdapter extends BaseAdapter{

        private LayoutInflater mInflater;

        protected List<DelDetails> mTheList;

        public DeliveryListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mTheList = new ArrayList<DelDetails>();
        }

        public void setSearchArrayList(List<DelDetails> theList) {
            // The caller's list is kept by reference and not copied.
            mTheList = theList;

            notifyDataSetChanged();
        }

        private void clearSelections() {
            Iterator<DelDetails> itr =  mTheList.iterator();
            while (itr.hasNext()) {
                itr.next().selected = false;
            }
            notifyDataSetChanged();
        }
        private int getSelectedCount() {
            int count = 0;
            Iterator<DelDetails> itr =  mTheList.iterator();
            while (itr.hasNext()) {
                if (itr.next().selected)  count++;
            }
            return count;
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
            // The row id is simply the index, so it changes whenever the list is reloaded.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.delivery_list_row, null);
                holder = new ViewHolder();

                holder.btnDelete = (Button) convertView.findViewById(R.id.btnDelete);
                holder.chk1 = (CheckBox) convertView.findViewById(R.id.checkBox1);
                holder.imageStatus = (ImageView) convertView.findViewById(R.id.imageStatus);
                holder.txtDeliveryNo = (TextView) convertView.findViewById(R.id.txtDeliveryNo);
                holder.txtDeliveryDate = (TextView) convertView.findViewById(R.id.txtDeliveryDate);
                holder.txtSentDate = (TextView) convertView.findViewById(R.id.txtSentDate);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The per-row action panel is hidden on every bind, so a recycled view never shows
            // another row's panel.
            final View actions = convertView.findViewById(R.id.rlActions);
            actions.setVisibility(View.GONE);


            if (position != -1) {
                actions.setTag(position);
                DelDetails delDetails = mTheList.get(position);

                // The listener captures this bind's position. When the view is recycled for
                // another row it is bound again and the listener is replaced.
                holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (position != -1) {
                            DelDetails delDetails = mTheList.get(position);
                            deleteDelivery(delDetails);
                        }
                        actions.setVisibility(View.GONE);
                    }
                });
                // Only unsent deliveries can be deleted.
                holder.btnDelete.setVisibility(delDetails.isSent() ? View.GONE : View.VISIBLE);

                if (!delDetails.isSent() && delDetails.isSendable()) {
                    holder.chk1.setVisibility(View.VISIBLE);
                    // The listener is detached before setChecked. Otherwise, restoring the saved
                    // state on a recycled row would fire checkedChangeListener and change the
                    // selection and the submit bar.
                    holder.chk1.setOnCheckedChangeListener(null);
                    holder.chk1.setChecked(mTheList.get(position).selected);
                    holder.chk1.setOnCheckedChangeListener(checkedChangeListener);
                } else holder.chk1.setVisibility(View.INVISIBLE);

                holder.imageStatus.setVisibility(delDetails.isSent() ? View.VISIBLE : View.GONE);

                holder.txtDeliveryNo.setText(delDetails.getDeliveryNoteId());
                // The delivery date shows only the day, while the sent date below includes the
                // time. The pattern is therefore swapped for each field.
                sdf.applyPattern("dd/MM/yyyy");
                holder.txtDeliveryDate.setText(delDetails.formatDeliveryDate(sdf));
                sdf.applyPattern("dd/MM/yyyy HH:mm");
                holder.txtSentDate.setText(delDetails.formatSentDate(sdf));
            }
            return convertView;
        }

        /**
         * A single listener is shared by all rows. It finds the row from the checkbox's view with
         * getPositionForView, which returns -1 when the view is not currently in the list.
         */
        private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int position = mListView.getPositionForView(buttonView);
                if (position != -1) {
                    mTheList.get(position).selected = isChecked;
                    // When the last tick is removed the bar is hidden; otherwise its label is
                    // updated with the new count.
                    if (mAdapter.getSelectedCount() == 0) clearButtons();
                    else setButtons();

                    DeliveryListAdapter.this.notifyDataSetChanged();
                }
            }
        };

    }

    private static class ViewHolder {
        Button btnDelete;
        CheckBox chk1;
        ImageView imageStatus;
        TextView txtDeliveryNo, txtDeliveryDate, txtSentDate;
    }

    /**
     * Asks for confirmation before deleting. The list is reloaded only when delete reports
     * success, and the dialog offers no other action.
     */
    public void deleteDelivery(final DelDetails delivery) {
        final DatabaseHelper helper = getHelper();

        new CustomDialog(this)
                .setTitleResId(R.string.please_confirm)
                .setMessage(String.format("Delete Delivery %s", delivery.deliveryNoteId))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (delivery.delete(helper)) refresh();
                    }
                })
                .show();
    }

    private void submitDeliveries() {
        final DatabaseHelper helper = getHelper();
        Callable<Boolean> callable = new Callable<Boolean>() {
            public Boolean call() throws Exception {
                List<Message> messages = new ArrayList<Message>();
                Message message;
                // Only ticked rows of the list currently shown produce a message, one message per
                // delivery.
                for (DelDetails delivery : mAdapter.mTheList) {
                    if (delivery.selected) {
                        message = createMessage(ToUser.SERVER, ToDestination.REQS_SERVICE);
                        delivery.populateMessage(helper, message);
                        messages.add(message);
                    }
                }
                sendMessages(messages);
                int i = messages.size();
                // For example, i = 1 gives "Submitted 1 delivery" and i = 3 gives "Submitted 3
                // deliveries".
                String msg = String.format("Submitted %d deliver%s", i, i > 1 ? "ies" : "y");
                CustomToast.makeText(DeliveryListActivity.this, msg, Toast.LENGTH_LONG).show();
                return true;
            }
        };

        // run in a transaction
        try {
            // ORMLite's callInTransaction commits when the callable returns normally and rolls
            // back if it throws. The list is reloaded only when the callable returns true.
            if (TransactionManager.callInTransaction(helper.getConnectionSource(), callable)) {
                refresh();
            }
        } catch (Exception e) {
            // Any failure inside the transaction, including a send failure, is rethrown unchecked
            // instead of being reported to the user.
            throw new RuntimeException(e);
        }
    }


}
