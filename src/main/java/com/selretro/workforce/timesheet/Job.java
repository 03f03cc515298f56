/*
 * Job fields read by the job lookup list and its result.
 */
package com.selretro.workforce.timesheet;

public interface Job {
	public Integer getCompanyNo();
	public String getJobNo();
	public String getDescription();
	public String getJobType();
	public String getAddress1();
}
