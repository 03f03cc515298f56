package com.selretro.workforce.entities.plant;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "WarningList", strict = false)
@Order(elements = { "taskRef", "warnDate", "compNo" })
public class WarningList {
	public static final String PLANT_ITEM_WARNINGS_ACCEPTED = "PLANT_ITEM_WARNINGS_ACCEPTED";

	@Element(required = true)
	public String taskRef;

	@Element(required = true)
	public String warnDate;

	@Element(required = true)
	public int compNo;

	@ElementList(inline = true, required = false)
	public List<Warning> warnings = new ArrayList<Warning>();

}
