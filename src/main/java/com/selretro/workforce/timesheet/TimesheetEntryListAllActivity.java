package com.selretro.workforce.timesheet;

import android.os.Bundle;
import android.view.View;

import com.selretro.workforce.App;
import com.selretro.workforce.R;
import com.selretro.workforce.entities.timesheet.Timesheet;
import com.selretro.workforce.entities.timesheet.TimesheetEntry;
import com.selretro.workforce.entities.timesheet.TimesheetGang;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the timesheet entries of every job: those of one timesheet when opened from the timesheet
 * list (extra timesheetId), otherwise those of every timesheet, with running totals of time and
 * value for the rows that pass the sent filter. New entries here are not tied to a job, so the
 * add screen asks for a remote, indirect or manual job.
 */
public class TimesheetEntryListAllActivity extends AbstractTimesheetEntryListActivity {

    /** The timesheet shown, or null for every timesheet. */
    private Integer mTimesheetId = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.timesheet_entries_view);

        Bundle extras = getIntent().getExtras();
        // The key is checked first because getInt would return 0 when it is absent. Without it,
        // mTimesheetId stays null and every timesheet is listed.
        if (extras != null && extras.containsKey("timesheetId")) {
            mTimesheetId = extras.getInt("timesheetId");
        }

        setEntryFilter();
        setEntryList();
        setSearchView();

        setBackButtonAndTitle(R.string.ts_entries);
        setSubAction(new View.OnClickListener() {
            public void onClick(View v) {
                // New entries go to the timesheet shown while it is unsent, otherwise to the
                // user's timesheet of today.
                Timesheet timesheet = (mTimesheetId != null) ? Timesheet.findForId(getHelper(), mTimesheetId) : null;
                // A sent or deleted timesheet falls back to the lead gang's timesheet of today, so
                // a new entry never goes onto a sent one.
                if (timesheet == null || timesheet.isSent()) {
                    App app = (App) getApplicationContext();
                    TimesheetGang lead = TimesheetGang.findOrCreateLead(getHelper(), app.mUser);
                    timesheet = Timesheet.findOrCreateInTransaction(getHelper(), lead);
                }
                addEntry(timesheet.id, -1);
            }
        });
    }

    public void onResume() {
        super.onResume();
        // Reloads on every resume so entries added or edited in other screens show up.
        refresh();
    }

    protected List<TimesheetEntry> getSearchResults() {
        try {
            List<Timesheet> timesheets;
            // A single timesheet is read whatever the sent filter; filterAndTotal still filters
            // its entries. A deleted one gives an empty list.
            if (mTimesheetId != null) {
                Timesheet timesheet = Timesheet.findForId(getHelper(), mTimesheetId);
                timesheets = (timesheet == null) ? new ArrayList<Timesheet>() : Collections.singletonList(timesheet);
            } else {
                timesheets = Timesheet.findAll(getHelper(), null, mEntryFilter.filter);
            }
            List<TimesheetEntry> entries = new ArrayList<TimesheetEntry>();
            for (Timesheet timesheet : timesheets) {
                entries.addAll(timesheet.getTimesheetEntryList());
            }
            return filterAndTotal(entries);
        } catch (SQLException e) {
            // SQLException is rethrown unchecked because getSearchResults declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }
}
