package com.selretro.workforce.entities.job;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * All elements are required, so deserialising XML that lacks any of them fails rather than leaving
 * a null.
 */
@Root(name="ScannedCode")
public class ScannedCode 
{
	@Element(required=true) public String code;
	@Element(required=true) public String format;
	@Element(required=true) public String jobNo;
	@Element(required=true) public Integer companyNo;
	@Element(required=true) public String extraDetails;
}
