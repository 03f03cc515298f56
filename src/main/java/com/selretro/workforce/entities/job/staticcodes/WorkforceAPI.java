/*
 * Maps a WorkforceAPI XML root whose one required api element holds an integer.
 */
package com.selretro.workforce.entities.job.staticcodes;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root (name="WorkforceAPI")
public class WorkforceAPI {
	
	@Element(name="api")	public Integer api;
	

}
