/*
 * Holds the SOR XML carried in field 44 of a new-job message: company, job id, an optional short
 * code and an optional list of rate lines, all read through Simple XML.
 */
package com.selretro.workforce.messaging.handler;

import com.selretro.workforce.entities.job.staticcodes.ShortCode;

import java.util.ArrayList;
import java.util.Collection;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "JobDetails")
public class OLDJobSorTransport {

    @Element
    public Integer companyId;

    @Element
    public String jobId;

    @ElementList(inline = true, required = false)
    private Collection<OLDJobSchedOfRate> jobSorList;

    @Element(required = false)
    public ShortCode shortCode;

    public OLDJobSorTransport() {
    }

    public Collection<OLDJobSchedOfRate> getJobSorList() {
        // A missing list yields a new empty list, so callers can loop without a null check; adding
        // to that list changes nothing stored here.
        if (jobSorList == null) return new ArrayList<>();

        return jobSorList;
    }
}
