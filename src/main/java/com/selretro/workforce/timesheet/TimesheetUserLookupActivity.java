/*
 * Lets the user tick timesheet users who are not yet gang members and returns their ids to the
 * calling activity. onResume calls refresh, which takes TimesheetUserCode.findAllWithoutLead for
 * the application's mUser. It drops every user whose userName matches a current TimesheetGang
 * member and hands the rest to the inner adapter. Ticking a row sets the selected flag on that
 * TimesheetUserCode object and shows or hides an "Add(n)" confirm button. confirm packs the
 * flagged ids into the result Intent and finishes, while cancel finishes without setting a result
 * here.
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

import com.selretro.workforce.App;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.timesheet.TimesheetGang;
import com.selretro.workforce.entities.timesheet.staticcodes.TimesheetUserCode;

import java.util.ArrayList;
import java.util.List;

public class TimesheetUserLookupActivity extends StdActivity  implements Refresh {
    private TimesheetUserLookupAdapter mAdapter;
    private ListView mListView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timesheet_user_view);
        mAdapter = new TimesheetUserLookupAdapter(this);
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

        // The confirm button starts hidden and appears on the first tick.
        clearButtons();
        setBackButtonAndTitle(R.string.ts_users);
    }

    private void confirm() {
        // Sized by the selected count so the loop fills every slot, in list order.
        int[] ids = new int[mAdapter.getSelectedCount()];
        int i = 0;
        for (TimesheetUserCode tsuc : mAdapter.theList) {
            if (tsuc.selected) {
                ids[i++] = tsuc.id;
            }
        }
        Intent data = new Intent();
        // The ids travel as an int array under this key, and a RESULT_OK result is set only on
        // this path.
        data.putExtra("timesheetUserCodeIds", ids);
        setResult(Activity.RESULT_OK, data);
        finish();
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

    private List<TimesheetUserCode> getSearchResults() {
        App app = (App)getApplication();
        // A new list is built on every call and becomes the adapter's list.
        List<TimesheetUserCode> users = new ArrayList<TimesheetUserCode>();
        List<TimesheetUserCode> fullList = TimesheetUserCode.findAllWithoutLead(getHelper(),app.mUser);
        List<TimesheetGang> gangMembers = TimesheetGang.getGangMembers(getHelper());
        // only offer users that are not already gang members
        for(TimesheetUserCode tuc : fullList) {
            boolean found = false;
            // Matching is an exact, case-sensitive equals on userName, scanned per user, so cost
            // grows with users times gang members; e.g. users A, B, C with gang member B leaves A
            // and C.
            for(TimesheetGang tsg: gangMembers)
            {
                if(tsg.userName.equals(tuc.userName))
                {
                    found = true;
                    break;
                }
            }
            if(!found)
            {
                users.add(tuc);
            }
        }

        return users;
    }

    @Override
    public void refresh() {
        List<TimesheetUserCode> tsucs = getSearchResults();
        mAdapter.setSearchArrayList(tsucs);
    }

    private void setButtons() {
        Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
        btnConfirm.setVisibility(View.VISIBLE);
        // Shows the live count, e.g. two ticked users give "Add(2)".
        btnConfirm.setText(String.format("Add(%d)", mAdapter.getSelectedCount()));
    }

    private void clearButtons() {
        Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
        btnConfirm.setVisibility(View.GONE);
        btnConfirm.setText("");
    }

    private class TimesheetUserLookupAdapter extends BaseAdapter {
        protected List<TimesheetUserCode> theList;
        private LayoutInflater mInflater;
        private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Row views are reused by getView, so the checkbox is mapped to its row's current
                // position; INVALID_POSITION means the view is not attached to a row and the
                // change is ignored.
                int position = mListView.getPositionForView(buttonView);
                if (position != ListView.INVALID_POSITION) {
                    theList.get(position).selected = isChecked;
                    if(mAdapter.getSelectedCount() == 0)
                        clearButtons();
                    else
                        setButtons();

                    // Redraws rows so they bind from the updated flags.
                    notifyDataSetChanged();
                }
            }
        };

        public TimesheetUserLookupAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            theList = new ArrayList<TimesheetUserCode>();
        }

        /**
         * Scans the whole list; it runs on every checkbox change and again in confirm.
         */
        private int getSelectedCount() {
            int count = 0;
            for (TimesheetUserCode o : theList) {
                if (o.selected) {
                    count++;
                }
            }
            return count;
        }

        private void clearSelections() {
            for (TimesheetUserCode o : theList) {
                o.selected = false;
            }
            notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.timesheet_gang_lookup_list, null);
                holder = new ViewHolder();
                holder.chk1 = (CheckBox) convertView.findViewById(R.id.checkBox1);
                holder.txtUser = (TextView) convertView.findViewById(R.id.txtUser);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position != ListView.INVALID_POSITION) {
                // Detached before setChecked so binding a recycled row does not fire
                // onCheckedChanged and alter selection flags or the button.
                holder.chk1.setOnCheckedChangeListener(null);
                holder.chk1.setChecked(theList.get(position).selected);
                holder.chk1.setOnCheckedChangeListener(checkedChangeListener);

                holder.txtUser.setText(theList.get(position).userName);
            }
            return convertView;
        }

        /**
         * The given list is kept as is; getCount and getView read it directly, so it must not be
         * null.
         */
        public void setSearchArrayList(List<TimesheetUserCode> theList) {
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
         * Position doubles as the item id, so ids shift when the list is replaced.
         */
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Stored in each row's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        CheckBox chk1;
        TextView txtUser;
    }
}
