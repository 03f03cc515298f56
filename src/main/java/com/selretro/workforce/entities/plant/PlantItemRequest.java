/*
 * Simple XML message asking for plant items for one company, site and task under a message type.
 * Unknown elements are ignored on read. The user-request flag travels as an int but is read and
 * set as a boolean, and it starts at 1.
 */
package com.selretro.workforce.entities.plant;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Order(elements = { "company", "siteRef", "taskRef", "msgType", "userRequest" })
@Root(name = "PlantItemRequest", strict = false)
public class PlantItemRequest {

	public final static String JOB_PLANT_ITEM_REQUEST = "JOB_PLANT_ITEM_REQUEST";
	public final static String SITE_PLANT_ITEM_REQUEST = "SITE_PLANT_ITEM_REQUEST";

	@Element(required = false)
	public String sender;

	@Element(required = true)
	public int company;

	@Element(required = true)
	public String siteRef;

	@Element(required = true)
	public String taskRef;

	@Element(required = true)
	public String msgType;

	@Element(required = true)
	private int userRequest; // 1

	// Any nonzero value read from XML counts as true, and the setter writes only 1 or 0.
	public boolean isUserRequest(){
		return userRequest != 0;
	}

	public void setUserRequest(boolean userRequest){
		this.userRequest = userRequest?1:0;
	}
	
	public PlantItemRequest(){
		this.userRequest = 1;
	}

}
