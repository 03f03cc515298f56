package com.selretro.workforce.entities.plant;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Order(elements = { "plantRef", "warningText", "warningCode", "codeType" })
@Root(name = "Warning", strict = false)
public class Warning {

	@Element(required = true)
	public String plantRef;

	@Element(required = true)
	public String warningText;

	@Element(required = true)
	public String warningCode;

	@Element(required = true)
	public int codeType;

}
