/*
 * Describes an XML-only update message: the required company, taskRef and siteRef elements in that
 * order, plus any number of WorkItem elements inlined under the root.
 */
package com.selretro.workforce.entities.plant;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "WorkItemUpdateList", strict = false)
@Order(elements = { "company", "taskRef", "siteRef" })
public class WorkItemUpdateList {
	public static final String WORK_ITEM_UPDATE = "WORK_ITEM_UPDATE";

	// Starts empty, so a message without WorkItem elements still leaves a non-null list.
	@ElementList(inline = true, required = false)
	public List<WorkItem> workItemList = new ArrayList<WorkItem>();

	@Element(required = true)
	public int company;

	@Element(required = true)
	public String taskRef;

	@Element(required = true)
	public String siteRef;
}
