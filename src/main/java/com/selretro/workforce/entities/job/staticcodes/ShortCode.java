package com.selretro.workforce.entities.job.staticcodes;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * This class represents the short code table in the database. A short code is unique per company and
 * owns a list of schedule of rates.
 */
@DatabaseTable(tableName = "short_code")
@Root (name="shortCode")
public class ShortCode implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the column name constant for the unique Id
	 */
	private static final String ID = "_id";

	/**
	 * This is the column constant for the company number.
	 */
	public static final String COMPANY_NO = "company_no";

	/**
	 * This is the column name constant for the code id
	 */
	public static final String CODE = "code";

	/**
	 * This is a surrogate key value uesed to identify this specific table
	 * instance.
	 */
	@DatabaseField(columnName = ID, generatedId = true)
	public Integer id;

	// Holds the id sent in the XML apart from the generated key, so marshalling never alters id.
	@Element (name="id", required = false)
	public Integer ignore;

	/**
	 * This is the company number for this short code
	 */
	@DatabaseField(columnName = COMPANY_NO, canBeNull = false, uniqueIndexName="idx_short_code_1")
	@Element (name="compId")
	public int companyNo;

	/**
	 * This is the short code itself.
	 */
	@DatabaseField(columnName = CODE, canBeNull = false, uniqueIndexName="idx_short_code_1")
	@Element (name="shortCodeText")
	public String code;

	// Loaded lazily, so the rates are fetched only when this collection is iterated.
	@ForeignCollectionField(eager = false)
	private Collection<SchedOfRate> sors;
	
	// Marshalled to XML but not stored as a column; it defaults to 0.
	@Element
	public Integer engType = 0;
	

	// SQLException is wrapped as unchecked here, unlike find and findAll, which declare it.
	public static ShortCode findForId(DatabaseHelper databaseHelper, Integer shortCodeId) {
		try {
			Dao<ShortCode, Integer> dao = databaseHelper.getCachedDao(ShortCode.class);
			return dao.queryForId(shortCodeId);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public static List<ShortCode> findAll(DatabaseHelper databaseHelper) throws SQLException {
		Dao<ShortCode, Integer> dao = databaseHelper.getCachedDao(ShortCode.class);
		return dao.queryForAll();
	}

	// The company number and code form a unique index, so at most one row should match; null means
	// none was found.
	public static ShortCode find(DatabaseHelper databaseHelper, Integer compId, String code) throws SQLException {
		Dao<ShortCode, Integer> dao = databaseHelper.getCachedDao(ShortCode.class);
		Where where = dao.queryBuilder().where();
		where.eq(COMPANY_NO, compId).and().eq(CODE, code);
		List<ShortCode> results = where.query();

		if (results.size() > 0) {
			return results.get(0);
		}

		return null;
	}

	public static ShortCode find(DatabaseHelper databaseHelper, ShortCode shortCode) throws SQLException {
		return find(databaseHelper, shortCode.companyNo, shortCode.code);
	}

	public void delete(DatabaseHelper databaseHelper) throws SQLException {
		Dao<ShortCode, Integer> dao = databaseHelper.getCachedDao(ShortCode.class);

		dao.delete(this);

	}

	// Looks the row up by its natural key first. When it exists, only the id is copied onto this
	// object and the stored row is not updated with this object's other fields.
	public ShortCode createIfNotExists(DatabaseHelper databaseHelper) throws SQLException {
		Dao<ShortCode, Integer> dao = databaseHelper.getCachedDao(ShortCode.class);

		Where<ShortCode, Integer> where = dao.queryBuilder().where();
		where.eq(COMPANY_NO, companyNo).and().eq(CODE, code);
		List<ShortCode> results = where.query();

		ShortCode tempShortCode;
		if (results.size() == 0) {
			tempShortCode = dao.createIfNotExists(this);
		} else {
			id = results.get(0).id;
			tempShortCode = this;
		}

		return tempShortCode;
	}

	// Never returns null. The new list is not persisted through the ORM foreign collection.
	public Collection<SchedOfRate> getSORList() {
		if (sors == null) {
			sors = new ArrayList<SchedOfRate>();
		}

		return this.sors;
	}

	public void refresh(DatabaseHelper databaseHelper) {
		try {
			Dao<ShortCode, Integer> dao = databaseHelper.getCachedDao(ShortCode.class);

			dao.refresh(this);

		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	// The labour rate is the aValue of the rate coded LABOUR under this short code, or zero when
	// no such rate exists.
	public BigDecimal getLabourRate(DatabaseHelper helper) {
		SchedOfRate sor = new SchedOfRate();
		sor.code = "LABOUR";
		SchedOfRate labourSor = SchedOfRate.find(helper, this, sor);
		if(labourSor == null){
			return BigDecimal.ZERO;
		}else{
			return labourSor.aValue;
		}
	}

}
