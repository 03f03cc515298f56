package com.selretro.workforce.job;

import android.widget.Button;

import com.selretro.workforce.entities.job.JobDetails;

/**
 * Implemented by job details that perform an action from the job view's sub button.
 * The implementing class supplies the title of the action and executes that action when requested.
 */
public interface Actionable {

	/**
	 * The sub button's click handler calls this with the job shown; the implementer performs the
	 * action for that job.
	 */
	void executeAction(final JobDetails job);
	void setActionTitle(Button btnSubButton, JobDetails job);

}
