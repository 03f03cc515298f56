/*
 * Site variant of the plant update. The no-plant marker is "No Site Pl", items are saved against
 * the site with no extra link, and the plant request status is set on the site found by company
 * and site reference.
 */
package com.selretro.workforce.messaging.handler;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.plant.PlantItem;

import java.util.List;

public class OldSitePlantUpdateHandler extends OldPlantUpdateHandler {
    public static final String NAME = "SITEPLANT_MSG";

    @Override
    protected void updatePlantRequest(DatabaseHelper helper, int companyNo, String siteRef, String sources, String status) throws Exception {
        // Marks the site's plant request by company and site reference; the task reference is not
        // passed on.
        SiteDetails.updateSitePlantRequest(helper, companyNo, siteRef, status);
    }

    @Override
    protected boolean isNoPlant(List<PlantItem> plantItems) throws Exception {
        return (plantItems.size() == 1 && plantItems.get(0).plantRef.equals("No Site Pl"));
    }

    @Override
    protected void addLink(DatabaseHelper helper, PlantItem item, int company, String taskRefNo) throws Exception {
        // Nothing to do - there is no link
    }

}
