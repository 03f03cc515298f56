/*
 * Site-level plant handler that supplies the site-specific steps to its plant item update base
 * class. It forwards a plant request type to the site record, removes stored plant items for a
 * site that the incoming hire list no longer holds, and removes stored items whose reference is
 * "AUTO". Both removals leave items in the NEW change state untouched, and the linking step does
 * nothing here.
 */
package com.selretro.workforce.messaging.handler;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.plant.PlantItem;
import com.selretro.workforce.entities.plant.PlantItemUpdateList;
import com.selretro.workforce.entities.plant.PlantStatus;

import java.util.ArrayList;
import java.util.List;

public class SitePlantUpdateHandler extends PlantItemUpdateHandler {
	public static final String NAME = "SITE_PLANT_ITEM_MSG";

	@Override
	protected void updatePlantRequest(DatabaseHelper helper, PlantItemUpdateList u, String requestType) {
		SiteDetails.updateSitePlantRequest(helper, u.company, u.siteRef, requestType);
	}

	@Override
	protected void removePrevious(DatabaseHelper helper, SiteDetails item, List<PlantItem> hireItems) {
		List<PlantItem> l = PlantItem.findForSite(helper, item.id);
		List<PlantItem> ll = new ArrayList<PlantItem>();
		
		for(PlantItem i : l) {
			if(i.getChangeState() == PlantStatus.NEW) {
				continue;
			}
			boolean found = false;
			for(PlantItem ii : hireItems) {
				// Matching is by plantRef only. With stored refs A and B (neither NEW) and
				// incoming A, only B is deleted.
				if(ii.plantRef.equals(i.plantRef)) {
					found = true;
					break;
				}
			}
			if(!found)
				ll.add(i);
		}
		
		if(ll.size() > 0) {
			PlantItem.delete(helper, ll);
		}
	}

	@Override
	protected void tidyPlant(DatabaseHelper helper, PlantItemUpdateList u) {
		SiteDetails item = new SiteDetails();
		item.companyNo = u.company;
		item.accountNo = u.siteRef;
	    // The lookup by company and site reference must run before item.id is read on the next
	    // line.
	    item.findForSite(helper);
		List<PlantItem> l = PlantItem.findForSite(helper, item.id);
		List<PlantItem> ll = new ArrayList<PlantItem>();
		
		for(PlantItem i : l) {
			if(i.plantRef.equals("AUTO") && i.getChangeState() != PlantStatus.NEW) {
				ll.add(i);
			} 
		}
		
		if(ll.size() > 0) {
			PlantItem.delete(helper, ll);
		}
	}

	@Override
	protected void addLink(DatabaseHelper helper, PlantItem item, int payloadItems, String equipmentRef) {
		
	}
}
