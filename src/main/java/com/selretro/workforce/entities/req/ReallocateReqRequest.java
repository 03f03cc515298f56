/*
 * XML request to move a requisition on a job from one engineer id to another within a company.
 */
package com.selretro.workforce.entities.req;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class ReallocateReqRequest {

    @Element
    public String jobNo;
    @Element
    public String fromEngId;
    @Element
    public String toEngId;
    @Element
    public Integer companyNo;
    @Element
    public String reqId;
}
