/*
 * Simple XML list of plant items for one company and site, with an optional task reference. The
 * items are held inline after those fields. The list is created on first access, and
 * clearWorkItems pushes the list's site down onto each item.
 */
package com.selretro.workforce.entities.plant;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Order(elements = { "company", "siteRef", "taskRef" })
@Root(name = "PlantItemUpdateList", strict = false)
public class PlantItemUpdateList {
	
	@Element
	public int company;
	
	@Element
	public String siteRef;
	
	@Element(required = false)
	public String taskRef;
	
	@ElementList(inline = true, required = false)
	private List<PlantItem> plantItems;
	
	// Creates and stores an empty list when the XML had no items, so callers can loop or add
	// without a null check.
	public List<PlantItem> getPlantItems() {
		if (plantItems == null) plantItems = new ArrayList<PlantItem>();
		return plantItems;
	}
	
	public void setPlantItems(List<PlantItem> plantItems){
		this.plantItems = plantItems;
	}
	// Sets each item's site to this list's siteRef before calling the item's clearWorkItemList, so
	// an item gets the site even if its own XML lacked one.
	public void clearWorkItems(){
		for(PlantItem item : getPlantItems()){
			item.site = this.siteRef;
			item.clearWorkItemList();
		}
	}
}
