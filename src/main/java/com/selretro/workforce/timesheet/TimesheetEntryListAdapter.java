/*
 * Shows timesheet entries as list rows and lets the user delete, copy or conclude one. getView
 * binds one TimesheetEntry per row: its job number or date, description, pay code, times, totals
 * and status icons, plus three action buttons whose visibility depends on whether the entry is
 * complete and its timesheet sent. theList is what the list shows; it is replaced either by
 * setSearchArrayList or by the Filter, which searches originalList, a snapshot taken on its first
 * run after each replacement. Each action asks for confirmation, and when the entry's gang is a
 * lead with a gang it asks a second question that picks the boolean passed to the TimesheetEntry
 * call. On success it calls mSearchable.refresh.
 */
package com.selretro.workforce.timesheet;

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
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.entities.timesheet.TimesheetEntry;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimesheetEntryListAdapter extends BaseAdapter implements Filterable {

    /**
     * Source of the DatabaseHelper used by every action and of the string resources. Also the
     * context each confirmation dialog is built on.
     */
    private StdActivity mContext;

    private LayoutInflater mInflater;
    /**
     * Told to update its title after each filter result is published, and to refresh after a
     * delete, copy or conclude call returns true.
     */
    private Searchable mSearchable;

    /**
     * When true, the first column shows the timesheet date as dd/MM/yyyy instead of the job
     * number.
     */
    private boolean mByJob = true;

    /**
     * theList feeds getCount, getItem and getView. originalList is the filter's snapshot, null
     * until the first filter run after construction or after setSearchArrayList.
     */
    protected List<TimesheetEntry> theList;
    protected List<TimesheetEntry> originalList;

    /**
     * The ViewHolder of the row being bound; getView reassigns it on every call before using it.
     */
    private ViewHolder holder = null;

    /**
     * One formatter shared by all date and time text. Its pattern is switched with applyPattern,
     * so each format call relies on the applyPattern just before it.
     */
    private SimpleDateFormat mSdf = new SimpleDateFormat();
    /**
     * Two fixed decimals with no grouping, e.g. 12.5 gives "12.50" and 1234 gives "1234.00";
     * handed to formatMoneyValue.
     */
    private DecimalFormat mDf = new DecimalFormat("###0.00");
    /**
     * Read once in the constructor and passed to canBeSent when choosing between the complete and
     * warning icons.
     */
    private boolean mAllowZeroEntries = false;

    public TimesheetEntryListAdapter(StdActivity context,
                                     Searchable searchable,
                                     boolean byJob) {
        mContext = context;
        mSearchable = searchable;
        mByJob = byJob;

        mInflater = LayoutInflater.from(context);
        // Starts empty so getCount returns 0 until a list is supplied.
        theList = new ArrayList<TimesheetEntry>();

        // Only the exact text "true" turns this on; a missing property falls back to "false".
        mAllowZeroEntries = JobPropertyCode.getProperty(
                mContext.getHelper(),
                "timesheet.allow.zero.entries", "false").equals("true");
    }

    /**
     * Caches a row's child views so findViewById runs only when a row is first inflated; the
     * holder is kept as the row view's tag.
     */
    private static class ViewHolder {
        Button btnDelete;
        Button btnCopy;
        Button btnConclude;
        TextView txtJobNo;
        TextView txtDescription;
        TextView txtAddress;
        TextView txtRate;
        TextView txtComments;
        TextView txtTSDate;
        TextView txtDay;
        TextView txtStart;
        TextView txtEnd;
        TextView txtUser;
        TextView txtWarning;
        TextView txtLineTotalHours;
        TextView txtLineTotalValue;
        ImageView imgManual;
        ImageView imgEdit;
        ImageView imgWarning;
        ImageView imgComplete;
        ImageView imgSent;
        ImageView imgSelect;
    }

    /**
     * Reuses convertView when the list supplies one, then fills every field for the entry at
     * position. Because rows are recycled, each view is set on both branches of every condition.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.timesheet_entry_list_view, null);

            holder = new ViewHolder();
            holder.btnDelete = (Button) convertView.findViewById(R.id.btnDelete);
            holder.btnCopy = (Button) convertView.findViewById(R.id.btnCopy);
            holder.btnConclude = (Button) convertView.findViewById(R.id.btnConclude);
            holder.txtJobNo = (TextView) convertView.findViewById(R.id.txtJobNo);
            holder.txtDescription = (TextView) convertView.findViewById(R.id.txtDescription);
            holder.txtAddress = (TextView) convertView.findViewById(R.id.txtAddress);
            holder.txtRate = (TextView) convertView.findViewById(R.id.txtRate);
            holder.txtComments = (TextView) convertView.findViewById(R.id.txtComments);
            holder.txtTSDate = (TextView) convertView.findViewById(R.id.txtTSDate);
            holder.txtDay = (TextView) convertView.findViewById(R.id.txtDay);
            holder.txtStart = (TextView) convertView.findViewById(R.id.txtStart);
            holder.txtEnd = (TextView) convertView.findViewById(R.id.txtEnd);
            holder.txtUser = (TextView) convertView.findViewById(R.id.txtUser);
            holder.txtWarning = (TextView) convertView.findViewById(R.id.txtWarning);
            holder.txtLineTotalHours = (TextView) convertView.findViewById(R.id.txtLineTotalHours);
            holder.txtLineTotalValue = (TextView) convertView.findViewById(R.id.txtLineTotalValue);
            holder.imgManual = (ImageView) convertView.findViewById(R.id.imgManual);
            holder.imgWarning = (ImageView) convertView.findViewById(R.id.imgWarning);
            holder.imgComplete = (ImageView) convertView.findViewById(R.id.imgComplete);
            holder.imgEdit = (ImageView) convertView.findViewById(R.id.imgEdit);
            holder.imgSent = (ImageView) convertView.findViewById(R.id.imgSent);
            holder.imgSelect = (ImageView) convertView.findViewById(R.id.imageSelect);
            // Lets a recycled row recover its holder in the else branch below without another
            // lookup.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final View actionsView = convertView.findViewById(R.id.rlActions);
        // Hidden on every bind, so a recycled row never shows the panel it had for an earlier
        // entry.
        actionsView.setVisibility(View.GONE);

        if (position != -1) {

            // The panel's tag records which position it belongs to.
            actionsView.setTag(position);
            final TimesheetEntry entry = theList.get(position);

            // A new listener is set on each bind and captures this position. It reads theList
            // again at click time, so it acts on whatever entry is at that index when the button
            // is pressed.
            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (position != -1) {
                        final TimesheetEntry entry = theList.get(position);
                        deleteEntry(entry);
                    }
                    actionsView.setVisibility(View.GONE);
                }
            });
            // Delete needs a complete entry on an unsent timesheet. Copy needs only a complete
            // entry. Conclude shows only for an entry that is not complete.
            holder.btnDelete.setVisibility(entry.isComplete() && !entry.timesheet.isSent() ? View.VISIBLE : View.GONE);

            holder.btnCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (position != -1) {
                        final TimesheetEntry entry = theList.get(position);
                        copyEntry(entry);
                    }
                    actionsView.setVisibility(View.GONE);
                }
            });
            holder.btnCopy.setVisibility(entry.isComplete() ? View.VISIBLE : View.GONE);

            holder.btnConclude.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (position != -1) {
                        final TimesheetEntry entry = theList.get(position);
                        concludeEntry(entry);
                    }
                    actionsView.setVisibility(View.GONE);
                }
            });
            holder.btnConclude.setVisibility(entry.isComplete() ? View.GONE : View.VISIBLE);

            if (mByJob) {
                mSdf.applyPattern("dd/MM/yyyy");
                holder.txtJobNo.setText(mSdf.format(entry.timesheet.timesheetDate));
            } else {
                holder.txtJobNo.setText(entry.jobNo);
            }
            holder.txtDescription.setText(entry.description);
            holder.txtDescription.setSelected(true);
            holder.txtAddress.setText(entry.address);
            holder.txtRate.setText(entry.payCode.description);
            // Both prefixes are nine characters long, so substring(9) drops exactly the prefix,
            // e.g. "Edited - late start" shows "late start". A comment that is only the prefix
            // shows as empty text.
            if (entry.comment.startsWith("Manual - ") || entry.comment.startsWith("Edited - ")) {
                if (entry.comment.length() > 9) {
                    holder.txtComments.setText(entry.comment.substring(9));
                } else {
                    holder.txtComments.setText("");
                }
            } else {
                holder.txtComments.setText(entry.comment);
            }
            holder.txtComments.setSelected(true);

            // The same date is formatted twice with different patterns: "dd MMM yyyy" for the date
            // field and "EEE" for the short day name.
            mSdf.applyPattern("dd MMM yyyy");
            holder.txtTSDate.setText(mSdf.format(entry.timesheet.timesheetDate));
            mSdf.applyPattern("EEE");
            holder.txtDay.setText(mSdf.format(entry.timesheet.timesheetDate));
            mSdf.applyPattern("HH:mm");
            holder.txtStart.setText(entry.formatStartTime(mSdf));
            mSdf.applyPattern("HH:mm");
            holder.txtEnd.setText(entry.formatEndTime(mSdf));
            holder.txtUser.setText(entry.timesheet.timesheetGang.userName);

            // setTotal adds "Time:" or "Value:" labels and leaves empty totals blank.
            holder.txtLineTotalHours.setText(setTotal(entry.formatTime(), true));
            holder.txtLineTotalValue.setText(setTotal(entry.formatMoneyValue(mDf), false));

            holder.imgManual.setVisibility(entry.userCreated ? View.VISIBLE : View.GONE);
            holder.imgEdit.setVisibility(entry.userEdited ? View.VISIBLE : View.GONE);
            // A sent timesheet shows only the sent icon. Otherwise the complete icon shows when
            // canBeSent passes under the zero-entries setting, and the warning icon when it fails.
            if (entry.timesheet.isSent()) {
                holder.imgSent.setVisibility(View.VISIBLE);
                holder.imgComplete.setVisibility(View.GONE);
                holder.imgWarning.setVisibility(View.GONE);
            } else {
                holder.imgSent.setVisibility(View.GONE);
                if (entry.canBeSent(mAllowZeroEntries)) {
                    holder.imgComplete.setVisibility(View.VISIBLE);
                    holder.imgWarning.setVisibility(View.GONE);
                } else {
                    holder.imgComplete.setVisibility(View.GONE);
                    holder.imgWarning.setVisibility(View.VISIBLE);
                }
            }
            // Set on every bind, whichever icon is showing.
            holder.txtWarning.setText(entry.getProblem());

            // Sent entries never show the select icon. Unsent ones show it when complete or
            // user-created.
            if (entry.timesheet.isSent()) {
                holder.imgSelect.setVisibility(View.GONE);
            } else {
                holder.imgSelect.setVisibility(entry.isComplete() || entry.userCreated ? View.VISIBLE : View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Replaces the shown list directly and drops the snapshot, so the next filter takes a fresh
     * one from this list.
     */
    public void setSearchArrayList(List<TimesheetEntry> list) {
        theList = list;
        originalList = null;
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.theList.size();
    }

    public Object getItem(int i) {
        return this.theList.get(i);
    }

    /**
     * The id is the position, so ids change whenever the list is filtered or replaced.
     */
    public long getItemId(int i) {
        return i;
    }

    /**
     * Built on the first getFilter call and returned on every call after that.
     */
    private Filter mFilter;

    public Filter getFilter() {
        if (mFilter != null) return mFilter;
        Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                theList = (List<TimesheetEntry>) filterResults.values;
                if (theList == null) {
                    theList = new ArrayList<TimesheetEntry>();
                }
                notifyDataSetChanged();
                mSearchable.setTheTitle();
            }

            // Runs on a worker thread (Filter contract) and reads theList only to take the
            // snapshot.
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {

                FilterResults filterResults = new FilterResults();
                // A local formatter, so the worker thread never touches mSdf. The pattern lets a
                // query match a weekday or a date fragment, e.g. "mon" or "/03/".
                SimpleDateFormat sdf = new SimpleDateFormat("EEE dd/MM/yyyy");
                ArrayList<TimesheetEntry> tempList = new ArrayList<TimesheetEntry>();

                // The snapshot is taken the first time a filter runs after setSearchArrayList,
                // from the list shown at that moment.
                if (originalList == null) {
                    originalList = new ArrayList<TimesheetEntry>(theList);
                }

                // A null or empty query returns the whole snapshot unchanged.
                if ((charSequence != null) && (charSequence.length() != 0)) {
                    // The query and each field are lower-cased, so matching ignores case. Case is
                    // handled with the default locale, as are the weekday names.
                    String query = charSequence.toString().toLowerCase();

                    // This searches originalList, the snapshot, not the current result. Each
                    // query, longer or shorter, filters the snapshot afresh, while clearing the
                    // query goes back to the snapshot.
                    for (int i = 0; i < originalList.size(); i++) {
                        TimesheetEntry entry = originalList.get(i);
                        // The else-if chain stops at the first field that contains the query, so
                        // an entry is added at most once. The fields are checked in order: job
                        // number, description, pay code, comment, formatted date and user name.
                        if (entry.jobNo.toLowerCase().contains(query)) {
                            tempList.add(entry);
                        } else if (entry.description.toLowerCase().contains(query)) {
                            tempList.add(entry);
                        } else if (entry.payCode.description.toLowerCase().contains(query)) {
                            tempList.add(entry);
                        } else if (entry.comment.toLowerCase().contains(query)) {
                            tempList.add(entry);
                        } else if (sdf.format(entry.timesheet.timesheetDate).toLowerCase().contains(query)) {
                            tempList.add(entry);
                        } else if (entry.timesheet.timesheetGang.userName.toLowerCase().contains(query)) {
                            tempList.add(entry);
                        }
                        // This is set inside the loop, so when originalList is empty it is never set
                        // and publishResults receives null values.
                        filterResults.count = tempList.size();
                        filterResults.values = tempList;
                    }
                } else {
                    filterResults.count = originalList.size();
                    filterResults.values = originalList;
                }
                return filterResults;
            }
        };
        return mFilter = filter;
    }

    /**
     * Returns the value unchanged when it is empty, so a row with no total shows blank text rather
     * than a bare label. Otherwise it prefixes a label, e.g. ("12.50", false) gives "Value:
     * 12.50".
     */
    private String setTotal(String value, boolean isHours) {
        String retVal = value;
        if (!value.equals("")) {
            retVal = String.format("%s %s", isHours ? "Time:" : "Value:", value);
        }
        return retVal;
    }

    /**
     * Two-step confirmation. "No" in the first dialog does nothing. "Yes" either deletes straight
     * away with false, or for a lead with a gang asks again, with Yes passing true and No passing
     * false.
     */
    private void deleteEntry(final TimesheetEntry entry) {
        final DatabaseHelper helper = mContext.getHelper();
        new CustomDialog(mContext)
                .setTitle("Please Confirm")
                .setMessage("Delete Timesheet Entry?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // isLeadWithGang decides whether the second dialog appears. Both of its
                        // answers still delete the entry and differ only in the flag.
                        if (entry.timesheet.timesheetGang.isLeadWithGang(helper)) {
                            new CustomDialog(mContext)
                                    .setTitle("Please Confirm")
                                    .setMessage(mContext.getString(R.string.ts_delete_entry_gang_member))
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (entry.deleteEntry(helper, true)) {
                                                // Refreshes only when deleteEntry reports success,
                                                // so a failed delete leaves the list as it was.
                                                mSearchable.refresh();
                                            }
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (entry.deleteEntry(helper,false)) {
                                                mSearchable.refresh();
                                            }
                                        }
                                    })
                                    .show();
                        } else {
                            if (entry.deleteEntry(helper,false)) {
                                mSearchable.refresh();
                            }
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Same confirmation flow as deleteEntry: nothing on the first "No", a flag chosen by the
     * second dialog for a lead with a gang, and a refresh only when copyEntry returns true.
     */
    private void copyEntry(final TimesheetEntry entry) {
        final DatabaseHelper helper = mContext.getHelper();
        new CustomDialog(mContext)
                .setTitle("Please Confirm")
                .setMessage("Copy Timesheet Entry?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Here too, both answers in the second dialog copy the entry; the answer
                        // only sets the boolean passed to copyEntry.
                        if (entry.timesheet.timesheetGang.isLeadWithGang(helper)) {
                             new CustomDialog(mContext)
                                    .setTitle("Please Confirm")
                                    .setMessage(mContext.getString(R.string.ts_copy_entry_gang_member))
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (entry.copyEntry(helper, true)) {
                                                mSearchable.refresh();
                                            }
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (entry.copyEntry(helper, false)) {
                                                mSearchable.refresh();
                                            }
                                        }
                                    })
                                    .show();
                        } else {
                            if (entry.copyEntry(helper,false)) {
                                mSearchable.refresh();
                            }
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Same two-dialog flow, ending in concludeInTransaction. The end time is taken when Conclude
     * is tapped, not when the dialog is confirmed.
     */
    private void concludeEntry(final TimesheetEntry entry) {
        final DatabaseHelper helper = mContext.getHelper();
        // Seconds and milliseconds are zeroed, so a tap at 14:37:52.318 records 14:37:00.000.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Assigned to the in-memory entry before the confirmation dialog is shown.
        entry.endTime = c.getTime();
        new CustomDialog(mContext)
                .setTitle("Please Confirm")
                .setMessage("Conclude Timesheet Entry?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (entry.timesheet.timesheetGang.isLeadWithGang(helper)) {
                            new CustomDialog(mContext)
                                    .setTitle("Please Confirm")
                                    .setMessage(mContext.getString(R.string.ts_conclude_entry_gang_member))
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Refreshes only when concludeInTransaction returns
                                            // true.
                                            if (entry.concludeInTransaction(helper, true)) {
                                                mSearchable.refresh();
                                            }
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (entry.concludeInTransaction(helper,false)) {
                                                mSearchable.refresh();
                                            }
                                        }
                                    })
                                    .show();
                        } else {
                            if (entry.concludeInTransaction(helper,false)) {
                                mSearchable.refresh();
                            }
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

    }
}
