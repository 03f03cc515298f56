/*
 * Maps one row of the vanstock_code table, which is also read from XML, and ties each code to its
 * owning VanstockCodeVersion through a foreign key. The static finders look a code up by generated
 * id, by exact code, or by a code prefix plus an optional description substring. Each finder turns
 * any SQLException into an unchecked RuntimeException. forList builds an unsaved placeholder entry
 * for the top of a selection list.
 */
package com.selretro.workforce.entities.vanstock.staticcodes;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "vanstock_code")
@Root(name = "vanStockProductsList")
public class VanstockCode
{
	private static final String VANSTOCK_CODE_VERSION_ID = "vanstock_code_version_id";
	private static final String ID = "_id";
	private static final String CODE = "code";
	private static final String DESCRIPTION = "description";

	@DatabaseField(generatedId = true, columnName = ID)
	public int id;

	@DatabaseField(canBeNull = false, foreign = true, columnName = VANSTOCK_CODE_VERSION_ID)
	public VanstockCodeVersion version;

	/**
	 * The single-column unique index means any code value appears at most once in the table, so
	 * findForCode can safely take the first row as the only match.
	 */
	@DatabaseField(canBeNull = false, uniqueIndexName = "idx_vanstock_code_1", columnName = CODE)
	@Element(name = "vanStockProduct")
	public String code;

	@DatabaseField(canBeNull = false, columnName = DESCRIPTION)
	@Element
	public String description;

	public static VanstockCode findForId(DatabaseHelper helper, Integer id)
	{
		try
		{
			return helper.getCachedDao(VanstockCode.class).queryForId(id);
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * The description must not be null, because equals is called on it. An empty description drops
	 * that condition altogether.
	 */
	public static List<VanstockCode> findWithFilter(DatabaseHelper helper, String code, String description)
	{
		try
		{
			Dao<VanstockCode, Integer> dao = helper.getCachedDao(VanstockCode.class);
			QueryBuilder<VanstockCode, Integer> queryBuilder = dao.queryBuilder();

			Where<VanstockCode, Integer> where = queryBuilder.where();
			// The code condition is always added. An empty code becomes the pattern "%", which
			// matches every non-null code.
			SelectArg codeSelect = new SelectArg();
			where.like(CODE, codeSelect);

			SelectArg descSelect = null;
			if (!description.equals(""))
			{
				descSelect = new SelectArg();
				where.and();
				where.like(DESCRIPTION, descSelect);
			}

			// At most 1000 rows come back. The SelectArg values are filled in after prepare
			// because they are bound when the query runs. For example, code "AB" and description
			// "pipe" give code LIKE 'AB%' AND description LIKE '%pipe%'.
			PreparedQuery<VanstockCode> preparedQuery = queryBuilder.limit(1000).prepare();
			codeSelect.setValue(code + "%");
			if (descSelect != null)
			{
				descSelect.setValue("%" + description + "%");
			}

			return dao.query(preparedQuery);
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static VanstockCode findForCode(DatabaseHelper helper, String code)
	{
		try
		{
			Dao<VanstockCode, Integer> dao = helper.getCachedDao(VanstockCode.class);
			QueryBuilder<VanstockCode, Integer> queryBuilder = dao.queryBuilder();

			Where<VanstockCode, Integer> where = queryBuilder.where();
			SelectArg select = new SelectArg();
			where.eq(CODE, select);
			PreparedQuery<VanstockCode> preparedQuery = queryBuilder.prepare();

			select.setValue(code);
			List<VanstockCode> result = dao.query(preparedQuery);
			// Returns null when no row has this code.
			return result.size() > 0 ? result.get(0) : null;
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Never saved, so id stays 0. Its toString gives " ~ Please Select", because code is empty.
	 */
	public static VanstockCode forList()
	{
		VanstockCode vsc = new VanstockCode();
		vsc.code = "";
		vsc.description = "Please Select";
		return vsc;
	}

	@Override
	public String toString()
	{
		return code + " ~ " + description;
	}
}
