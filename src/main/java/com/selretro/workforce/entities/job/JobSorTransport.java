package com.selretro.workforce.entities.job;

import com.selretro.workforce.entities.job.staticcodes.ShortCode;
import com.selretro.workforce.entities.xml.JobSchedOfRateCompat;

import java.util.Collection;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Simple XML binding for a JobDetails element that carries a job id, a company id, an optional
 * inline list of schedule-of-rate entries and an optional short code.
 */
@Root(name = "JobDetails")
public class JobSorTransport {

	@Element
	public String jobId;

	@Element
	public Integer companyId;

	@ElementList(inline = true, required = false)
	public Collection<JobSchedOfRateCompat> jobSorList;
	
	@Element(required = false)
	public ShortCode shortCode;
}
