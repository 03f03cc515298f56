/*
 * Stores plant model names, each belonging to one PlantManufacturer through the manufacturerId
 * column, in the plant_model table. The pair of manufacturer and model name is unique via a shared
 * index, so the same model name can recur under different manufacturers. Finders, the placeholder
 * and refresh mirror PlantManufacturer, but createOrUpdate here matches on the id rather than on
 * the name.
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

@DatabaseTable(tableName = "plant_model")
@Root(name = "plantModelList")
public class PlantModel
{
	private static final long serialVersionUID = 1L;
	private static final String TAG = "PlantModel";
	private static final String ID = "id";
	private static final String PLANT_MANUFACTURER_ID = "manufacturerId";
	private static final String MODEL_NAME = "modelName";

	@DatabaseField(columnName = ID, generatedId = true)
	public int id;

	/**
	 * Excluded from XML; when models arrive nested under a manufacturer, this link has to be set
	 * in code before saving, since the column is non-null.
	 */
	@DatabaseField(columnName = PLANT_MANUFACTURER_ID, foreign = true, uniqueIndexName = "idx_plant_model_1", canBeNull = false)
	public PlantManufacturer manufacturer;

	@DatabaseField(columnName = MODEL_NAME, uniqueIndexName = "idx_plant_model_1", canBeNull = false)
	@Element(name = MODEL_NAME)
	public String modelName;

	public PlantModel()
	{
	}

	public String toString()
	{
		return modelName;
	}

	public static PlantModel findById(DatabaseHelper dh, Integer id)
	{
		try
		{
			Dao<PlantModel, Integer> dao = dh.getCachedDao(PlantModel.class);
			return dao.queryForId(id);
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static List<PlantModel> findAll(DatabaseHelper dh) throws SQLException
	{
		Dao<PlantModel, Integer> dao = dh.getCachedDao(PlantModel.class);
		return dao.queryBuilder().query();
	}

	/**
	 * Unsaved placeholder with no manufacturer, whose toString yields the prompt text.
	 */
	public static PlantModel forList()
	{
		PlantModel list = new PlantModel();
		list.modelName = "Please Select";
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

	public PlantManufacturer getManufacturer()
	{
		return manufacturer;
	}

	public void setManufacturer(PlantManufacturer manufacturer)
	{
		this.manufacturer = manufacturer;
	}

	public String getModelName()
	{
		return modelName;
	}

	public void setModelName(String modelName)
	{
		this.modelName = modelName;
	}

	/**
	 * Reloads fields from the row with this id; failures are swallowed silently.
	 */
	public void refresh(DatabaseHelper dh)
	{
		try
		{
			Dao<PlantModel, Integer> tagDao = dh.getCachedDao(PlantModel.class);
			tagDao.refresh(this);
		}
		catch (Exception e)
		{
		}
	}

	public PlantModel createOrUpdate(Dao<PlantModel, Integer> dao) throws SQLException
	{
		PlantModel createOrUpdate;
		Where<PlantModel, Integer> where = dao.queryBuilder().where();
		where.eq(ID, this.id);

		List<PlantModel> list = where.query();
		if (list.size() == 0)
		{
			createOrUpdate = dao.createIfNotExists(this);
		}
		else
		{
			this.id = list.get(0).id;
			dao.update(this);
			createOrUpdate = this;
		}
		return createOrUpdate;
	}
}
