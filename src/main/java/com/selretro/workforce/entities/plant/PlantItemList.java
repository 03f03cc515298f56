/*
 * Wraps the PlantItemList XML root so its inline plantItem elements parse into PlantItem objects,
 * as loadPlantAndWorkItems consumes.
 */
package com.selretro.workforce.entities.plant;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "PlantItemList", strict = false)
public class PlantItemList {

    @ElementList(inline = true, required = false)
    private List<PlantItem> plantItems;

    /**
     * Never returns null: an empty list is created when the XML had no items.
     */
    public List<PlantItem> getPlantItems() {
        if (plantItems == null) {
            plantItems = new ArrayList<PlantItem>();
        }
        return plantItems;
    }

    /**
     * Returns the first item whose plantRef equals the argument, or null.
     */
    public PlantItem getPlantItem(String plantRef) {
        for (PlantItem plantItem : plantItems) {
            if (plantItem.plantRef.equals(plantRef)) {
                return plantItem;
            }
        }

        return null;
    }
}
