package com.selretro.workforce.timesheet;

import android.os.Bundle;
import android.view.View;

import com.selretro.workforce.App;
import com.selretro.workforce.R;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.timesheet.Timesheet;
import com.selretro.workforce.entities.timesheet.TimesheetEntry;
import com.selretro.workforce.entities.timesheet.TimesheetGang;
import com.selretro.workforce.entities.timesheet.staticcodes.PayCode;
import com.j256.ormlite.dao.Dao;

import java.math.BigDecimal;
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
            mTotalTime = 0L;
            mTotalValue = BigDecimal.ZERO;
            List<TimesheetEntry> theList = new ArrayList<TimesheetEntry>();
            List<Timesheet> timesheets;
            if (mTimesheetId != null) {
                Timesheet timesheet = Timesheet.findForId(getHelper(), mTimesheetId);
                timesheets = (timesheet == null) ? new ArrayList<Timesheet>() : Collections.singletonList(timesheet);
            } else {
                timesheets = Timesheet.findAll(getHelper(), null, mEntryFilter.filter);
            }
            Dao<PayCode, Integer> payCodeDao = ((DatabaseHelper) getHelper()).getCachedDao(PayCode.class);
            Dao<Timesheet, Integer> timesheetDao = ((DatabaseHelper) getHelper()).getCachedDao(Timesheet.class);
            Dao<TimesheetGang, Integer> tsGangDao = ((DatabaseHelper) getHelper()).getCachedDao(TimesheetGang.class);
            for (Timesheet timesheet : timesheets) {
                for (TimesheetEntry entry : timesheet.getTimesheetEntryList()) {
                    // The related rows are refreshed before filtering, as in the job's list.
                    timesheetDao.refresh(entry.timesheet);
                    tsGangDao.refresh(entry.timesheet.timesheetGang);
                    payCodeDao.refresh(entry.payCode);
                    // Filter 0 shows all entries, 2 only sent ones, and any other value only
                    // unsent ones.
                    if (mEntryFilter.filter == 0
                            || (mEntryFilter.filter == 2 ? entry.timesheet.isSent() : !entry.timesheet.isSent())) {
                        // A money entry adds to the value total, any other to the time total.
                        if (entry.moneyValue != null)
                            mTotalValue = mTotalValue.add(entry.moneyValue);
                        else
                            mTotalTime += entry.getTimeDuration();
                        theList.add(entry);
                    }
                }
            }
            return theList;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
