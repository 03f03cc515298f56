/*
 * Persists named plant locations in plant_location, each parsed from a location XML element and
 * linked to a PlantLocationVersion row. Rows are found by id or listed in full. createOrUpdate
 * matches on the location text, so saving a name that already exists overwrites that row instead
 * of adding a second one. forList supplies an unsaved prompt entry, and toString returns the
 * location text, so the objects can be shown directly as strings.
 */
package com.selretro.workforce.entities.plant.staticcodes;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "plant_location")
@Root(name = "locationList")
public class PlantLocation {
	private static final String LOG_TAG = "PlantLocation";
	private static final String ID = "_id";
	private static final String PLANT_LOCATION_VERSION_ID = "plant_location_version_id";
	private static final String LOCATION = "location";

	@DatabaseField(generatedId = true, columnName = ID)
	public int id;

	@DatabaseField(canBeNull = false, columnName = "LOCATION")
	@Element
	public String location;

	@DatabaseField(foreign = true, canBeNull = false, columnName = PLANT_LOCATION_VERSION_ID)
	public PlantLocationVersion version;

	public static PlantLocation findById(final DatabaseHelper dBHelper, final Integer id) {
		try {
			return (PlantLocation) dBHelper.getCachedDao(PlantLocation.class).queryForId(id);
		} catch (final SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unlike findById, this passes SQLException to the caller instead of wrapping it.
	 */
	public static List<PlantLocation> findAll(final DatabaseHelper dBHelper) throws SQLException {
		return dBHelper.getCachedDao(PlantLocation.class).queryBuilder().query();
	}

	/**
	 * Not persisted: it has no version and keeps the default id, and only the prompt text is set.
	 */
	public static PlantLocation forList() {
		final PlantLocation location = new PlantLocation();
		location.location = "Please Select";
		return location;
	}

	@Override
	public String toString() {
		return location;
	}

	/**
	 * Reloads this object's fields from the row with the same id.
	 */
	public void refresh(final DatabaseHelper dBHelper) {
		try {
			dBHelper.getCachedDao(PlantLocation.class).refresh(this);
		} catch (final Exception e) {
			// a failed refresh leaves the current values in place
		}
	}

	public PlantLocation createOrUpdate(final Dao<PlantLocation, Integer> dao) throws SQLException {
		final Where<PlantLocation, Integer> where = dao.queryBuilder().where();
		where.eq(LOCATION, this.location);
		final List<PlantLocation> list = where.query();
		// The location text decides the outcome. With no match, the object is inserted. Otherwise
		// it takes the first match's id and overwrites that row: saving "Boiler House" when row 7
		// already holds that name sets id to 7 and updates row 7.
		if (list.size() == 0) {
			return dao.createIfNotExists(this);
		}
		this.id = list.get(0).id;
		dao.update(this);
		return this;
	}
}
