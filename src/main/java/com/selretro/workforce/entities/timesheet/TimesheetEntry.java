package com.selretro.workforce.entities.timesheet;

public class TimesheetEntry {
}
