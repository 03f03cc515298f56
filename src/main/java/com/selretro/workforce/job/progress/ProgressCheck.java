package com.selretro.workforce.job.progress;

/**
 * Result of a progression check: success flag, message for the user, and flags for schedule of
 * rates and work items.
 */
public class ProgressCheck {
	public boolean ok = false;
	public String message = "";
	public boolean sors = false;
	public boolean workitems = false;
}
