package com.selretro.workforce.entities.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * <p>Receipt acknowledging a project message.</p>
 */
@Root(name="WorkforceProjectReceipt", strict=false)
public class WorkforceProjectReceipt
{
    @Element(required=true) 
    public Integer companyNo; 	// Workforce company number
    
    @Element(required=true) 
    public String userCode; 	// User code ; eng code for engineer
    
    @Element(required=true) 
    public String jobNo; 		// Job number
    
    /**
     * A numeric value instead of a Date element, unlike the other date fields in this package.
     */
    @Element(required=true) 
    public Long received;		// When the project message was received
}
