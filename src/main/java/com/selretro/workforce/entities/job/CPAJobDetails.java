/*
 * Gives a read-only, display-oriented view of a JobDetails object under friendlier names. Job
 * number comes from costingRef, chainage from customField2, coordinates from customField1, and
 * duration, work type and hazard from workSchedule1 to workSchedule3. It holds a reference rather
 * than a copy, so each getter reflects the wrapped job's current values.
 */
package com.selretro.workforce.entities.job;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CPAJobDetails {
	
	private JobDetails jobDetails; 
	
	/**
	 * A null jobDetails is accepted here but makes every getter throw NullPointerException.
	 */
	public CPAJobDetails(JobDetails jobDetails) {
		this.jobDetails = jobDetails;
	}
	
	public String getJobNo() {
		return jobDetails.costingRef; 
	}

	public String getDescription() {
		return jobDetails.description; 
	}

	public String getLocation() {
		return jobDetails.location; 
	}

	public String getChainage() {
		return jobDetails.customField2; 
	}

	public Date getJobDate() {
		return jobDetails.jobDate; 
	}

	public String getAllJobText() {
		return jobDetails.getAllJobText(); 
	}

	public String getPriority() {
		return jobDetails.priority; 
	}

	public String getOrderNo() {
		return jobDetails.orderNo; 
	}

	public boolean isOrderNoURL() {
		if (jobDetails.orderNo == null) {
			return false;
		}
		return jobDetails.orderNo.startsWith("http");
	}

	public String getResendReason() {
		return jobDetails.resendReason; 
	}

	public String getDuration() {
		return jobDetails.workSchedule1; 
	}

	/**
	 * The caller's formatter decides the pattern; an unset visit date yields an empty string
	 * rather than null.
	 */
	public String getEarliestDate(SimpleDateFormat sdf) {
		if (jobDetails.earliestVisit != null) {
			return sdf.format(jobDetails.earliestVisit);
		}
		return "";
	}

	public String getLatestDate(SimpleDateFormat sdf) {
		if (jobDetails.latesetVisit != null) {
			return sdf.format(jobDetails.latesetVisit);
		}
		return "";
	}

	public String getAddress() {
		return jobDetails.getAddress();
	}

	public String getLongAndLat() {
		return jobDetails.customField1;
	}

	public String getWorkType() {
		return jobDetails.workSchedule2; 
	}

	public String getTMHazard() {
		return jobDetails.workSchedule3; 
	}
}
