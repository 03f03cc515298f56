/*
 * Stores plant type codes with their descriptions in plant_type, each tied to the PlantTypeVersion
 * it came with. The generated id is marked transient, so XML carries only type and description.
 * createOrUpdate matches existing rows by the type string, making the type the effective key when
 * a new batch is saved, and toString joins type and description.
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
import org.simpleframework.xml.Transient;

@DatabaseTable(tableName = "plant_type")
@Root(name = "typeList")
public class PlantType {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "PlantType";
	private static final String ID = "_id";
	private static final String PLANT_TYPE_VERSION_ID = "plant_type_version_id";
	private static final String PLANT_TYPE = "type";
	private static final String DESCRIPTION = "description";

	@DatabaseField(columnName = ID, generatedId = true)
	@Transient
	public int id;

	/**
	 * Not in XML and non-null in the table, so it must be set before saving.
	 */
	@DatabaseField(columnName = PLANT_TYPE_VERSION_ID, foreign = true, canBeNull = false)
	public PlantTypeVersion version;

	@DatabaseField(columnName = PLANT_TYPE, canBeNull = false)
	@Element(name = PLANT_TYPE)
	public String type;

	@DatabaseField(columnName = DESCRIPTION, canBeNull = false)
	@Element(name = DESCRIPTION)
	public String description;

	public PlantType() {
	}

	public static PlantType findById(DatabaseHelper dh, Integer id) {
		try {
			Dao<PlantType, Integer> dao = dh.getCachedDao(PlantType.class);
			return dao.queryForId(id);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public static List<PlantType> findAll(DatabaseHelper dh) throws SQLException {
		Dao<PlantType, Integer> dao = dh.getCachedDao(PlantType.class);
		return dao.queryBuilder().query();
	}

	public static PlantType forList() {
		PlantType list = new PlantType();
		list.type = "Please Select";
		return list;
	}

	/**
	 * For example type A1 with description Crane gives "A1 - Crane"; on the forList placeholder
	 * description is null and is printed as null.
	 */
	public String toString() {
		return type + " - " + description;
	}

	/**
	 * Reloads from the row with this id; any exception is ignored.
	 */
	public void refresh(DatabaseHelper dh) {
		try {
			Dao<PlantType, Integer> tagDao = dh.getCachedDao(PlantType.class);
			tagDao.refresh(this);
		} catch (Exception e) {
		}
	}

	public PlantType createOrUpdate(Dao<PlantType, Integer> dao) throws SQLException {
		PlantType createOrUpdate;
		Where<PlantType, Integer> where = dao.queryBuilder().where();
		where.eq(PLANT_TYPE, this.type);

		List<PlantType> list = where.query();
		// No row with this type means insert; otherwise the first match's id is taken so update
		// rewrites that row, and with several matches only the first is touched.
		if (list.size() == 0) {
			createOrUpdate = dao.createIfNotExists(this);
		} else {
			this.id = list.get(0).id;
			dao.update(this);
			createOrUpdate = this;
		}
		return createOrUpdate;
	}
}
