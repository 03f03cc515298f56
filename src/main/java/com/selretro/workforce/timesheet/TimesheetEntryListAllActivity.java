package com.selretro.workforce.timesheet;

public class TimesheetEntryListAllActivity extends com.selretro.workforce.StdActivity {
}
