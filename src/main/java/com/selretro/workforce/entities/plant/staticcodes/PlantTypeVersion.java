/*
 * Describes one versioned batch of plant type codes, stored in plant_type_version with its
 * PlantType rows linked by their version column and serialized as inline XML elements. The id is
 * supplied, not generated, and lastAmended is required in table and XML alike. getTypeList
 * replaces a null collection, whether left by clearList or by XML without entries, with an empty
 * list.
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

@DatabaseTable(tableName = "plant_type_version")
@Root(name = "PlantTypeVersion")
public class PlantTypeVersion implements Versionable {
	public static final String ID = "_id";
	public static final String LAST_AMENDED = "last_amended";

	@DatabaseField(columnName = ID, id = true)
	@Element
	public int id;

	@DatabaseField(canBeNull = false, columnName = LAST_AMENDED)
	@Element(required = true)
	public Date lastAmended;

	@ForeignCollectionField(eager = false)
	@ElementList(inline = true, required = false)
	private Collection<PlantType> typeList;

	public Collection<PlantType> getTypeList() {
		if (typeList == null)
			typeList = new ArrayList<PlantType>();
		return typeList;
	}

	@Override
	public String getMessageName() {
		return "CHECK_PLANT_TYPE";
	}

	@Override
	public void setNew() {
		id = 0;
		lastAmended = new Date(0);
	}

	@Override
	public void clearList() {
		typeList = null;
	}

}
