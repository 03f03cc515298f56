/*
 * Lists the timesheet entries for one job, chosen by timesheet and job ids taken from the
 * launching intent. onCreate loads both records and settles the lead timesheet gang. It then shows
 * the job number, runs the base class's filter, list and search setup, and wires an add action for
 * this timesheet and job. onResume calls refresh each time the screen returns. getSearchResults
 * supplies every entry for the job, passed through filterAndTotal.
 */
package com.selretro.workforce.timesheet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selretro.workforce.MenuBuilder;
import com.selretro.workforce.MenuData;
import com.selretro.workforce.R;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.timesheet.Timesheet;
import com.selretro.workforce.entities.timesheet.TimesheetEntry;
import com.selretro.workforce.entities.timesheet.TimesheetGang;

import java.sql.SQLException;
import java.util.List;

public class TimesheetEntryListForJobActivity extends AbstractTimesheetEntryListActivity {

    /**
     * Set in onCreate and read afterwards by getSearchResults and the add action.
     */
    private JobDetails mJobDetails = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(isSmall() ? R.layout.timesheet_entries_for_job_view_small : R.layout.timesheet_entries_for_job_view);
        checkSize();

        Bundle extras = getIntent().getExtras();
        // getInt returns 0 for a key that is absent from the extras.
        final int timesheetId = extras.getInt("timesheetId");
        final int jobDetailsId = extras.getInt("jobDetailsId");

        Timesheet timesheet = Timesheet.findForId(getHelper(), timesheetId);

        mJobDetails = JobDetails.findForId(getHelper(), jobDetailsId);

        // Starts with the timesheet's own gang. If that gang is not the lead, the lead is looked
        // up instead.
        mLeadTimesheetGang = timesheet.timesheetGang;
        if (!mLeadTimesheetGang.isLead) {
            mLeadTimesheetGang = TimesheetGang.getLead(getHelper());
        }

        TextView txtJobNo = (TextView) findViewById(R.id.txtJobNo);
        txtJobNo.setText(mJobDetails.jobNo);

        // These base-class setup calls run after mJobDetails and mLeadTimesheetGang are assigned.
        setEntryFilter();
        setEntryList();
        setSearchView();

        setBackButtonAndTitle(R.string.ts_job_entries);
        setSubAction(new View.OnClickListener() {
            public void onClick(View v) {
                addEntry(timesheetId, mJobDetails.id);
            }
        });
    }

    /**
     * Adds this screen's menu items to the end of the current menu list, then lets the base class
     * finish building the menu.
     */
    protected void buildMenu() {
        List<MenuData> newMenuList = MenuBuilder.inflate(this, R.menu.timesheet_entries_job_menu);
        List<MenuData> currentMenuList = mMenuAdapter.getCurrentMenuList();
        for (int i = 0; i < newMenuList.size(); i++)
            currentMenuList.add(newMenuList.get(i));
        mMenuAdapter.setCurrentMenuList(currentMenuList);

        super.buildMenu();
    }

    protected void onMenuOptionSelected(MenuData data) {
        // "View all" opens the all-entries list and passes this screen's title as the back label.
        if (data.id == R.id.itemViewAll) {
            Intent i = new Intent(this, TimesheetEntryListAllActivity.class);
            i.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.ts_job_entries));
            startActivity(i);
        }
        // Every selection, including "View all", is also passed to the base class.
        super.onMenuOptionSelected(data);
    }

    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made on other screens show here on return.
        refresh();
    }

    protected List<TimesheetEntry> getSearchResults() {
        try {
            return filterAndTotal(TimesheetEntry.findEntriesForJob(getHelper(), mJobDetails));    // all entries for this job
        } catch (SQLException e) {
            // Wraps SQLException in an unchecked exception, since getSearchResults declares no
            // checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
