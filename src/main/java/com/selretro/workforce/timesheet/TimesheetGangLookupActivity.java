/*
 * Lets the user tick gang members and returns their ids to the calling activity. The ids are for
 * copying or for deleting, depending on whether a timesheet id was passed in. onCreate wires the
 * list to the inner adapter and the confirm and cancel buttons, and onResume reloads the members
 * through refresh. Each checkbox change flips the selected flag on the underlying TimesheetGang
 * object and updates the confirm button, and confirm gathers the flagged ids into the result
 * Intent. Selection lives on the entity objects themselves, so replacing the adapter's list
 * replaces the selection with whatever flags the reloaded objects carry.
 */
package com.selretro.workforce.timesheet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.timesheet.TimesheetGang;

import java.util.ArrayList;
import java.util.List;

public class TimesheetGangLookupActivity extends StdActivity  implements Refresh {
    private TimesheetGangLookupAdapter mAdapter;
    private ListView mListView;
    /**
     * Holds the "timesheetId" extra once onCreate runs, or -1 when the extra is absent; -1 selects
     * delete mode.
     */
    private Integer mCopyTimesheetId = null;
    /**
     * Format pattern for the confirm button whose %d is filled with the selected count, e.g.
     * "Copy(%d)" with three ticked rows shows "Copy(3)".
     */
    private String btnText = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timesheet_gang_view);
        mCopyTimesheetId = getIntent().getExtras().getInt("timesheetId",-1);
        mAdapter = new TimesheetGangLookupAdapter(this);
        mListView = (ListView) findViewById(R.id.listView1);
        mListView.setAdapter(mAdapter);
        Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirm();
            }
        });
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // The confirm button starts hidden and appears only once at least one row is ticked.
        clearButtons();
        if(mCopyTimesheetId != -1)
        {
            btnText = "Copy(%d)";
        }
        else
        {
            btnText = "Delete(%d)";
        }
        setBackButtonAndTitle("Members");
    }

    private void confirm() {
        // The array is sized from the same selected flags the loop tests, so every slot is filled
        // exactly and ids come out in list order.
        int[] ids = new int[mAdapter.getSelectedCount()];
        int i = 0;
        for (TimesheetGang tsgc : mAdapter.theList) {
            if (tsgc.selected) {
                ids[i++] = tsgc.id;
            }
        }
        Intent data = new Intent();
        data.putExtra("timesheetGangIds", ids);
        // After onCreate this field is never null, so the extra is always sent, carrying -1 in
        // delete mode.
        if(mCopyTimesheetId != null)
            data.putExtra("timesheetId",mCopyTimesheetId);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Members are reloaded each time the screen returns to the foreground.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private List<TimesheetGang> getSearchResults() {
        return TimesheetGang.getGangMembers(getHelper());
    }

    @Override
    public void refresh() {
        List<TimesheetGang> tsucs = getSearchResults();
        mAdapter.setSearchArrayList(tsucs);
    }

    private void setButtons() {
        Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
        btnConfirm.setVisibility(View.VISIBLE);
        btnConfirm.setText(String.format(btnText, mAdapter.getSelectedCount()));
    }

    private void clearButtons() {
        Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
        btnConfirm.setVisibility(View.GONE);
        btnConfirm.setText("");
    }

    private class TimesheetGangLookupAdapter extends BaseAdapter {
        protected List<TimesheetGang> theList;
        private LayoutInflater mInflater;
        private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Row views are recycled, so the checkbox is mapped back to its current list
                // position rather than a stored index; a view not attached to a row gives
                // INVALID_POSITION and the change is ignored.
                int position = mListView.getPositionForView(buttonView);
                if (position != ListView.INVALID_POSITION) {
                    theList.get(position).selected = isChecked;
                    // Zero selections hides the confirm button; any other count shows it with the
                    // new number.
                    if(mAdapter.getSelectedCount() == 0)
                        clearButtons();
                    else
                        setButtons();

                    notifyDataSetChanged();
                }
            }
        };

        public TimesheetGangLookupAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            theList = new ArrayList<TimesheetGang>();
        }

        private int getSelectedCount() {
            int count = 0;
            for (TimesheetGang o : theList) {
                if (o.selected) {
                    count++;
                }
            }
            return count;
        }

        private void clearSelections() {
            for (TimesheetGang o : theList) {
                o.selected = false;
            }
            notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.timesheet_user_lookup_list, null);
                holder = new ViewHolder();
                holder.chk1 = (CheckBox) convertView.findViewById(R.id.checkBox1);
                holder.txtUser = (TextView) convertView.findViewById(R.id.txtUser);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position != ListView.INVALID_POSITION) {
                // The listener is detached while the recycled checkbox is set from the model;
                // otherwise setChecked would fire onCheckedChanged during binding and rewrite
                // selection flags and the button.
                holder.chk1.setOnCheckedChangeListener(null);
                holder.chk1.setChecked(theList.get(position).selected);
                holder.chk1.setOnCheckedChangeListener(checkedChangeListener);

                holder.txtUser.setText(theList.get(position).userName);
            }
            return convertView;
        }

        /**
         * Replaces the list reference outright, dropping the previous objects and their selected
         * flags.
         */
        public void setSearchArrayList(List<TimesheetGang> theList) {
            this.theList = theList;
            notifyDataSetChanged();
        }

        public int getCount() {
            return theList.size();
        }

        public Object getItem(int position) {
            return theList.get(position);
        }

        /**
         * Ids are just positions, so they change whenever the list is replaced.
         */
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Cached in each row's tag so getView skips findViewById when a row view is reused.
     */
    private static class ViewHolder {
        CheckBox chk1;
        TextView txtUser;
    }
}
