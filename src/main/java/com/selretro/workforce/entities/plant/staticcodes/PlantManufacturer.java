/*
 * Stores one plant manufacturer name per row of plant_manufacturer, tied to the
 * PlantManufacturerVersion it arrived with and owning its PlantModel rows through a lazy foreign
 * collection. XML supplies only the name and the nested models; the generated id and the version
 * link are set in code. Static finders read through the helper's cached DAO, forList builds a
 * placeholder entry, and createOrUpdate saves by matching on the unique name.
 */
package com.selretro.workforce.entities.plant.staticcodes;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "plant_manufacturer")
@Root(name = "plantManufacturerList")
public class PlantManufacturer
{
	private static final long serialVersionUID = 1L;
	private static final String TAG = "PlantManufacturer";
	private static final String ID = "_id";
	private static final String PLANT_MANUFACTURER_VERSION_ID = "plant_manufacturer_version_id";
	private static final String MANUFACTURER_NAME = "manufacturerName";

	@DatabaseField(columnName = ID, generatedId = true)
	public int id;

	/**
	 * Not mapped to XML, yet the column is non-null, so the version must be assigned before the
	 * row is saved.
	 */
	@DatabaseField(columnName = PLANT_MANUFACTURER_VERSION_ID, foreign = true, canBeNull = false)
	public PlantManufacturerVersion version;

	@DatabaseField(columnName = MANUFACTURER_NAME, canBeNull = false, uniqueIndexName = "idx_plant_manufacturer_1")
	@Element(name = MANUFACTURER_NAME)
	public String manufacturerName;

	@ForeignCollectionField(eager = false)
	@ElementList(inline = true, required = false)
	private Collection<PlantModel> plantModelList;

	public PlantManufacturer()
	{
	}

	/**
	 * Returns null when no row has this id; a SQLException is rethrown unchecked, so callers need
	 * no try block.
	 */
	public static PlantManufacturer findById(DatabaseHelper dh, Integer id)
	{
		try
		{
			Dao<PlantManufacturer, Integer> dao = dh.getCachedDao(PlantManufacturer.class);
			return dao.queryForId(id);
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static List<PlantManufacturer> findAll(DatabaseHelper dh) throws SQLException
	{
		Dao<PlantManufacturer, Integer> dao = dh.getCachedDao(PlantManufacturer.class);
		return dao.queryBuilder().query();
	}

	/**
	 * Builds an unsaved entry with id 0 whose name, and so its toString, is the prompt text.
	 */
	public static PlantManufacturer forList()
	{
		PlantManufacturer list = new PlantManufacturer();
		list.manufacturerName = "Please Select";
		return list;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getManufacturerName()
	{
		return manufacturerName;
	}

	public void setManufacturerName(String manufacturerName)
	{
		this.manufacturerName = manufacturerName;
	}

	public PlantManufacturerVersion getVersion()
	{
		return version;
	}

	public void setVersion(PlantManufacturerVersion version)
	{
		this.version = version;
	}

	public Collection<PlantModel> getPlantModelList()
	{
		return plantModelList;
	}

	public void setPlantModelList(Collection<PlantModel> plantModelList)
	{
		this.plantModelList = plantModelList;
	}

	public String toString()
	{
		return manufacturerName;
	}

	/**
	 * Reloads this object's columns from the row with the same id; any exception is caught and
	 * dropped, and nothing is reported to the caller.
	 */
	public void refresh(DatabaseHelper dh)
	{
		try
		{
			Dao<PlantManufacturer, Integer> tagDao = dh.getCachedDao(PlantManufacturer.class);
			tagDao.refresh(this);
		}
		catch (Exception e)
		{
		}
	}

	public PlantManufacturer createOrUpdate(Dao<PlantManufacturer, Integer> dao) throws SQLException
	{
		PlantManufacturer createOrUpdate;
		Where<PlantManufacturer, Integer> where = dao.queryBuilder().where();
		where.eq(MANUFACTURER_NAME, this.manufacturerName);

		List<PlantManufacturer> list = where.query();
		// The name is unique, so at most one row matches; if none does, the object is inserted and
		// gets a generated id.
		if (list.size() == 0)
		{
			createOrUpdate = dao.createIfNotExists(this);
		}
		else
		{
			// Adopting the stored id makes update overwrite that row; for example an incoming name
			// already saved under id 7 updates row 7 instead of inserting a second row.
			this.id = list.get(0).id;
			dao.update(this);
			createOrUpdate = this;
		}
		return createOrUpdate;
	}
}
