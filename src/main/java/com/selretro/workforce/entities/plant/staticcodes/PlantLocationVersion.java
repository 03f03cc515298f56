/*
 * Describes one versioned batch of plant location codes: a row in plant_location_version whose
 * PlantLocation children are linked by ORMLite and appear as inline XML elements. The id is
 * supplied rather than generated, and lastAmended must be present in both table and XML. setNew
 * resets the header while clearList drops the children, after which getLocationList starts an
 * empty list.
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

@DatabaseTable(tableName = "plant_location_version")
@Root(name = "PlantLocationVersion")
public class PlantLocationVersion implements Versionable {
	public static final String ID = "_id";
	public static final String LAST_AMENDED = "last_amended";

	@Override
	public String getMessageName() {
		return "CHECK_PLANT_LOCATION";
	}

	@Override
	public void setNew()
	{
		id = 0;
		// Date(0) is 1 January 1970 UTC, so a reset version carries the epoch as its amendment
		// time.
		lastAmended = new Date(0);
	}

	@Override
	public void clearList()
	{
		locationList = null;
	}

	@DatabaseField(columnName = ID, id = true)
	@Element
	public int id;

	@DatabaseField(canBeNull = false, columnName = LAST_AMENDED)
	@Element(required = true)
	public Date lastAmended;

	@ForeignCollectionField(eager = false)
	@ElementList(inline = true, required = false)
	private Collection<PlantLocation> locationList;

	public Collection<PlantLocation> getLocationList()
	{
		if (locationList == null)
			locationList = new ArrayList<PlantLocation>();
		return locationList;
	}

}
