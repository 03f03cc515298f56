/*
 * Carries a request for the site history of one company and account, serialized to XML.
 */
package com.selretro.workforce.entities.site;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class SiteHistoryRequest
{
	public static final String SITE_HISTORY_REQUEST = "SITE_HISTORY_REQUEST";

	public SiteHistoryRequest()
	{
		
	}
	
    @Element public int companyNo;    
    @Element public String account;
    /**
     * Defaults to 1 unless set.
     */
    @Element public int months = 1;
}
