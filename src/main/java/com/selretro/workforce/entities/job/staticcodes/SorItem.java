/*
 * Holds one entry from an XML update list: an update type and id, a schedule-of-rate row, its
 * short code and a last-updated time.
 */
package com.selretro.workforce.entities.job.staticcodes;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "updateList", strict = false)
public class SorItem {

	@Element
	public Integer updateType;
	
	@Element
	public Integer id;
	
	@Element (name="sorTable", required = false)
	public SchedOfRate sor;
	
	@Element
	public String shortCodeId;
	
	@Element
	public ShortCode shortCode;
	
	@Element
	public Date lastUpdated;
	
}
