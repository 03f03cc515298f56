package com.selretro.workforce.entities.timesheet;

public class Timesheet {
}
