/*
 * XML price entry in which only the code and desc1 are required. The other elements stay null when
 * absent, and unknown elements are ignored because strict is false.
 */
package com.selretro.workforce.entities.xml;

import java.math.BigDecimal;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "NDRPrice", strict = false)
public class NDRPrice
{
	@Element(required = true)
	public String code;

	@Element(required = true)
	public String desc1;

	@Element(required = false)
	public String desc2;

	@Element(required = false)
	public String desc3;

	@Element(required = false)
	public String desc4;

	@Element(required = false)
	public BigDecimal fitTime;

	@Element(required = false)
	public BigDecimal value;

	@Element(required = false)
	public BigDecimal markedupValue;

	@Element(required = false)
	public String vanstockCode;
}
