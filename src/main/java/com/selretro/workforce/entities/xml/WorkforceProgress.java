package com.selretro.workforce.entities.xml;

import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobStatusProgress;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * <p>This is a single status/progress entry entity - it is a sub-object of the WorkforceProgressHistory</p>
 */
@Root(name="WorkforceProgress", strict=false)
public class WorkforceProgress
{
	@Element
	public String code;
	
	@Element
	public Date progressDate;
	
	@Element
	public Integer companyNo;
	
	@Element
	public String jobNo;
	
	@Element
	public String engCode;
	
	@Element(required=false)
	public Date eta;
	
	@Element(required=false)
	public Date etd;


    /**
     * <p>Empty constructor for XML deserialisation</p>
	 */
	public WorkforceProgress()
	{
	}
	
	
	/**
	 * @param progressEntry
	 * @param jobDetails
	 */
	public WorkforceProgress(JobStatusProgress progressEntry, JobDetails jobDetails)
	{
		code = progressEntry.jobStatus.code;
		progressDate = progressEntry.progressDate;
		companyNo = jobDetails.companyNo;
		jobNo = jobDetails.jobNo;
		
		engCode = jobDetails.engCode;
		eta = progressEntry.eta;
		etd = progressEntry.etd;
	}
}
