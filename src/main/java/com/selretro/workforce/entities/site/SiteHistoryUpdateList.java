package com.selretro.workforce.entities.site;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * This object is populated upon reception of the message from the server, it
 * contains all the data items for the history of a site.
 */
@Root
public class SiteHistoryUpdateList
{
	/**
	 * Message name for the incoming history reply, which createHistory consumes.
	 */
	public static final String SITE_HISTORY_MSG = "SITE_HISTORY_MSG";

	public SiteHistoryUpdateList()
	{
	}

	/**
	 * companyNo and account are required, and createHistory uses them to find the matching site.
	 */
	@Element(required=true) public int companyNo;
	@Element(required=true) public String account;
	
	@ElementList(inline = true, required=false) private List<SiteHistory> siteHistoryList;

	/**
	 * Never returns null. An empty list makes createHistory just clear the site's existing
	 * history.
	 */
	public List<SiteHistory> getSiteHistory()
	{
		if (siteHistoryList == null)
		{
			siteHistoryList = new ArrayList<SiteHistory>();
		}
		return siteHistoryList;
	}

}
