/*
 * Describes one versioned batch of plant manufacturers, stored in plant_manufacturer_version with
 * its PlantManufacturer rows linked through their version column and written as inline XML
 * elements. Its key column is named id rather than _id as in the other version tables, and the
 * value is supplied, not generated. getManufacturerList creates an empty list on demand, including
 * after clearList drops the children.
 */
package com.selretro.workforce.entities.plant.staticcodes;

import com.selretro.workforce.entities.job.staticcodes.Versionable;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "plant_manufacturer_version")
@Root(name = "PlantManufacturerVersion")
public class PlantManufacturerVersion implements Versionable {
	public static final String ID = "id";
	public static final String LAST_AMENDED = "last_amended";

	@DatabaseField(columnName = ID, id = true)
	@Element
	public int id;

	@DatabaseField(canBeNull = false, columnName = LAST_AMENDED)
	@Element(required = true)
	public Date lastAmended;

	/**
	 * Lazy: ORMLite reads the linked manufacturers only when the collection is iterated.
	 */
	@ForeignCollectionField(eager = false)
	@ElementList(inline = true, required = false)
	private Collection<PlantManufacturer> manufacturerList;

	public Collection<PlantManufacturer> getManufacturerList()
	{
		if (manufacturerList == null)
			manufacturerList = new ArrayList<PlantManufacturer>();
		return manufacturerList;
	}

	@Override
	public String getMessageName() {
		return "CHECK_PLANT_MANUFACTURER";
	}

	@Override
	public void setNew()
	{
		id = 0;
		lastAmended = new Date(0);
	}

	@Override
	public void clearList()
	{
		manufacturerList = null;
	}
}
