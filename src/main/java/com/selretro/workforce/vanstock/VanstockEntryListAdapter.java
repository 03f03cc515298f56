/*
 * Binds vanstock entries to list rows and lets the list be filtered by text across job number,
 * description, code and create date. The Searchable passed in is told to reset its title after
 * each filter and to refresh after a confirmed delete. setSearchArrayList replaces the rows and
 * drops the filter's snapshot, so the next filter works from the new list. Rows for sent entries
 * show a sent icon and time and hide the delete button and arrow, so only unsent entries can be
 * deleted.
 */
package com.selretro.workforce.vanstock;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.R;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.vanstock.VanstockEntry;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class VanstockEntryListAdapter extends BaseAdapter implements Filterable {

    /**
     * theList holds the rows shown now; originalList is the unfiltered snapshot the filter
     * searches, and stays null until the first filter run after each setSearchArrayList.
     */
    protected List<VanstockEntry> theList;
    protected List<VanstockEntry> originalList;
    private LayoutInflater mInflater;
    // The main activity context for dialogs and database access
    private StdActivity mContext;
    /**
     * One formatter is shared by the date and sent-time fields, so each applyPattern must run
     * right before its own format call.
     */
    private SimpleDateFormat mSdf = new SimpleDateFormat();
    private Searchable mSearchable;
    /**
     * No locale is given here, so the decimal separator follows the device default.
     */
    private DecimalFormat mDf = new DecimalFormat("###0.00");

    public VanstockEntryListAdapter(StdActivity context, Searchable searchable) {
        mContext = context;
        mSearchable = searchable;
        mInflater = LayoutInflater.from(context);
        theList = new ArrayList<VanstockEntry>();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.vanstock_entry_list_row, null);
            holder = new ViewHolder();
            holder.imgSent = (ImageView) convertView.findViewById(R.id.imgSent);
            holder.txtJobNo = (TextView) convertView.findViewById(R.id.txtJobNo);
            holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
            holder.txtCode = (TextView) convertView.findViewById(R.id.txtCode);
            holder.txtDescription = (TextView) convertView.findViewById(R.id.txtDescription);
            holder.txtQty = (TextView) convertView.findViewById(R.id.txtQty);
            holder.txtSentDate = (TextView) convertView.findViewById(R.id.txtSentDate);
            holder.imgArrow = (View) convertView.findViewById(R.id.rlImage);
            holder.btnDelete = (Button) convertView.findViewById(R.id.btnDelete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final View actions = convertView.findViewById(R.id.rlActions);
        // Hidden on every bind so a recycled row never carries over an open actions panel from
        // another entry.
        actions.setVisibility(View.GONE);
        if (position != -1) {
            actions.setTag(position);
            final VanstockEntry vanstockEntry = theList.get(position);
            // The listener is replaced on each bind and reads theList at click time, so it deletes
            // whatever entry sits at this position when the button is pressed.
            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position != -1) {
                        VanstockEntry entry = theList.get(position);
                        deleteEntry(entry);
                    }
                    actions.setVisibility(View.GONE);
                }
            });
            // Sent entries get no delete button, and further down no arrow either.
            holder.btnDelete.setVisibility(vanstockEntry.isSent() ? View.GONE : View.VISIBLE);
            mSdf.applyPattern("EEE, d MMM yyyy");
            holder.txtDate.setText(mSdf.format(vanstockEntry.vanstock.createDate));
            holder.txtJobNo.setText(vanstockEntry.vanstock.jobNo);
            holder.txtCode.setText(vanstockEntry.code);
            holder.txtDescription.setText(vanstockEntry.description);
            // Must set selected for marquee to work
            holder.txtDescription.setSelected(true);
            holder.txtQty.setText(vanstockEntry.formatQuantity(mDf));
            holder.imgSent.setImageResource(vanstockEntry.isSent() ? R.drawable.sent : android.R.color.transparent);
            parent.invalidateDrawable(holder.imgSent.getDrawable());
            if (vanstockEntry.isSent()) {
                holder.txtSentDate.setVisibility(View.VISIBLE);
                mSdf.applyPattern("HH:mm - EEE, d MMM yyyy");
                holder.txtSentDate.setText(mSdf.format(vanstockEntry.sentDate));
            } else {
                holder.txtSentDate.setVisibility(View.GONE);
            }
            holder.imgArrow.setVisibility(vanstockEntry.isSent() ? View.GONE : View.VISIBLE);
        }
        return convertView;
    }

    public void setSearchArrayList(List<VanstockEntry> entries) {
        theList = entries;
        // Dropping the snapshot makes the next performFiltering copy this new list instead of
        // filtering stale entries.
        originalList = null;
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
        // The row position doubles as the item id.
        return position;
    }

    private Filter mFilter;

    @Override
    public Filter getFilter() {
        // One Filter is built on first use and reused after that.
        if (mFilter != null) return mFilter;

        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                theList = (List<VanstockEntry>) results.values;
                // results.values is null when the snapshot was empty and a constraint was given,
                // so an empty list is put in its place.
                if (theList == null) {
                    theList = new ArrayList<VanstockEntry>();
                }
                notifyDataSetChanged();
                mSearchable.setTheTitle();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                final SimpleDateFormat sdf = new SimpleDateFormat("EEE dd/MM/yyyy");
                final ArrayList<VanstockEntry> newList = new ArrayList<VanstockEntry>();
                if (originalList == null) {
                    // The snapshot is taken when none is held; setSearchArrayList clears it, so
                    // filtering works from the latest list.
                    originalList = new ArrayList<VanstockEntry>(theList);
                }
                // A null or empty constraint returns the whole snapshot.
                if (constraint == null || constraint.length() == 0) {
                    results.count = originalList.size();
                    results.values = originalList;
                } else {
                    // Both sides are lowercased, so "AB1" matches code "ab12".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalList.size(); i++) {
                        VanstockEntry entry = originalList.get(i);
                        // The else-if chain adds an entry once, at its first matching field, so an
                        // entry never appears twice.
                        if (entry.vanstock.jobNo.toLowerCase().contains(constraint)) {
                            newList.add(entry);
                        } else if (entry.description.toLowerCase().contains(constraint)) {
                            newList.add(entry);
                        } else if (entry.code.toLowerCase().contains(constraint)) {
                            newList.add(entry);
                        } else if (sdf.format(entry.vanstock.createDate).toLowerCase().contains(constraint)) {
                            newList.add(entry);
                        }
                        // Set inside the loop, so when no entry matches the result is still the
                        // empty newList; only an empty snapshot leaves it null.
                        results.count = newList.size();
                        results.values = newList;
                    }
                }
                return results;
            }
        };
        return mFilter = filter;
    }

    private static class ViewHolder {
        ImageView imgSent;
        TextView txtCode;
        View imgArrow;
        TextView txtDescription;
        TextView txtQty;
        TextView txtDate;
        TextView txtJobNo;
        TextView txtSentDate;
        Button btnDelete;
    }

    private void deleteEntry(final VanstockEntry entry) {
        final DatabaseHelper helper = mContext.getHelper();
        // The entry is deleted only after the user confirms; "No" closes the dialog without any
        // change.
        new CustomDialog(mContext).setTitle("Please Confirm").setMessage("Delete Vanstock Entry?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean isOK = entry.deleteEntry(helper);
                // The Searchable refreshes only when the delete reports success; otherwise the
                // list stays as it is.
                if (isOK) {
                    mSearchable.refresh();
                }
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing
            }
        }).show();
    }

}
