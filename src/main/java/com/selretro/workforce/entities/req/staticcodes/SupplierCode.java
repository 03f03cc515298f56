/*
 * Maps a supplier branch between the attributes of an XML branch element and the supplier_code
 * table, where company number and account number together form a unique key. The static finders
 * query through the DatabaseHelper's cached DAO by that key, by supplier and branch ids, by
 * default location, or by name and location filters. Two createOrUpdate methods merge incoming
 * data: one matches on company and account, and the other also treats a blank account as the
 * company's head office entry. equals and hashCode use company, account and location.
 */
package com.selretro.workforce.entities.req.staticcodes;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.req.DefaultSupplier;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="branch")
@DatabaseTable(tableName="supplier_code")
public class SupplierCode {

	private static final String ID = "_id";
	private static final String COMPANY_NO = "company_no";
	private static final String LOCATION = "location";
	private static final String ACCOUNT_NO = "account_no";
	private static final String SUPPLIER_ID = "supplier_id";
	private static final String BRANCH_ID = "branch_id";
	private static final String IN_USE = "in_use";
	private static final String SUPPLIER_NAME = "supplier_name";

	@DatabaseField(columnName=ID, generatedId=true)
	public Integer id;
	
	// set has default value of 1
	@DatabaseField(columnName=COMPANY_NO, canBeNull = false, defaultValue="1", uniqueIndexName="idx_supplier_code_1")
	@Attribute(name="companyNo", required=false)
	public Integer companyNo = 1;
	
	/**
	 * Together with companyNo this forms a unique index, so lookups on these two columns return at
	 * most one row.
	 */
	@DatabaseField(columnName=ACCOUNT_NO, canBeNull = false, uniqueIndexName="idx_supplier_code_1")
	@Attribute(name="accountId")
	public String accountNo;
	
	@DatabaseField(columnName=SUPPLIER_ID, canBeNull = false)
	@Attribute(name="supplierId")
	public Integer supplierId;
	
	@DatabaseField(columnName=BRANCH_ID, canBeNull = false)
	@Attribute(name="branchId")
	public Integer branchId;
		
	@DatabaseField(columnName=LOCATION, canBeNull = false, defaultValue="")
	@Attribute
	public String location;
	
	@DatabaseField(columnName=SUPPLIER_NAME, canBeNull = false, defaultValue="")
	@Attribute(name="suppName")
	public String supplierName;

	/**
	 * Not mapped to XML; createOrUpdate(DatabaseHelper) sets it true on every path, while
	 * createOrUpdate(Dao) keeps the object's value.
	 */
	@DatabaseField(columnName=IN_USE, dataType=DataType.BOOLEAN, defaultValue="true", canBeNull = false)
	public boolean inUse;
	
	/**
	 * Returns the row that matches both company and account, or null; errors reach the caller as
	 * SQLException.
	 */
	public static SupplierCode findForCompAndAccount(DatabaseHelper dbh, Integer companyNo, String accountNo) throws SQLException
	{
		SupplierCode ret = null;
		
		Dao<SupplierCode,?> supplierDao = dbh.getCachedDao(SupplierCode.class);
		
		QueryBuilder<SupplierCode,?> qb = supplierDao.queryBuilder();
		Where<SupplierCode, ?> where = qb.where();
		where.eq(COMPANY_NO, companyNo);
		where.and();
		where.eq(ACCOUNT_NO, accountNo);
		
		List<SupplierCode> supplierList = where.query();
		if(supplierList.size() > 0)
			ret = supplierList.get(0);

		return ret;
	}

	/**
	 * Matches on company, supplier id and branch id taken from the given object and returns the
	 * first row, or null when none match.
	 */
	public static SupplierCode findbyCompanyAndIds(DatabaseHelper dbh, SupplierCode sup) throws SQLException
	{
		SupplierCode ret = null;
		
		Dao<SupplierCode,?> supplierDao = dbh.getCachedDao(SupplierCode.class);
		QueryBuilder<SupplierCode,?> qb = supplierDao.queryBuilder();
		Where<SupplierCode, ?> where = qb.where();
		where.eq(COMPANY_NO, sup.companyNo);
		where.and();
		where.eq(SUPPLIER_ID, sup.supplierId);
		where.and();
		where.eq(BRANCH_ID, sup.branchId);
		
		List<SupplierCode> supplierList = where.query();
		if(supplierList.size() > 0)
			ret = supplierList.get(0);

		return ret;
	}

	/**
	 * Matches the location column against the DefaultSupplier's string value within one company.
	 */
	public static SupplierCode findDefault(DatabaseHelper dbh, Integer companyNo, DefaultSupplier location) throws SQLException
	{
		SupplierCode ret = null;
		
		Dao<SupplierCode,?> supplierDao = dbh.getCachedDao(SupplierCode.class);
		QueryBuilder<SupplierCode,?> qb = supplierDao.queryBuilder();
		Where<SupplierCode, ?> where = qb.where();
		where.eq(COMPANY_NO, companyNo);
		where.and();
		where.eq(LOCATION, DefaultSupplier.getValue(location));
		
		List<SupplierCode> supplierList = where.query();
		if(supplierList.size() > 0)
			ret = supplierList.get(0);

		return ret;
	}

	public static SupplierCode findById(DatabaseHelper dbh, Integer id)
	{
		SupplierCode ret = null;

		try {
			Dao<SupplierCode,Integer> supplierDao = dbh.getCachedDao(SupplierCode.class);
			ret = supplierDao.queryForId(id);

		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		return ret;
	}

	public static List<SupplierCode> findAll(DatabaseHelper dbh) throws SQLException
	{
		
		Dao<SupplierCode,?> supplierDao = dbh.getCachedDao(SupplierCode.class);
		return supplierDao.queryBuilder().query();
	}

	
	public static List<SupplierCode> findAllInUse(DatabaseHelper dbh) throws SQLException
	{
		Dao<SupplierCode,?> supplierDao = dbh.getCachedDao(SupplierCode.class);
		
		QueryBuilder<SupplierCode,?> qb = supplierDao.queryBuilder();
		Where<SupplierCode, ?> where = qb.where();
		where.eq(IN_USE, true);
		return qb.query();
	}		
	
	/**
	 * Selection-list placeholder; location is set to an empty string so toString shows "Please
	 * Select - " and not the text null.
	 */
	public static SupplierCode forList()
	{
		SupplierCode p = new SupplierCode();
		p.supplierName = "Please Select";
		p.location = "";
		return p;

	}

	
	/**
	 * Lists in-use suppliers whose name starts with partName and, when partLoc is non-empty, whose
	 * location contains it. Both patterns go through SelectArg as bound parameters. partLoc must
	 * be non-null because equals is called on it. Example: partName "Ac" with partLoc "" adds only
	 * supplier_name LIKE 'Ac%' beside the in_use test.
	 */
	public static List<SupplierCode> findWithFilter(DatabaseHelper dbh, String partName, String partLoc)
	{
		List<SupplierCode> ret = null;
		
		try {
			Dao<SupplierCode,?> supplierDao = dbh.getCachedDao(SupplierCode.class);
			
			QueryBuilder<SupplierCode,?> qb = supplierDao.queryBuilder();
			Where<SupplierCode, ?> where = qb.where();
			where.eq(IN_USE, true);
			where.and();
			where.like(SUPPLIER_NAME, new SelectArg(partName + "%"));
			if(!partLoc.equals(""))
			{
				where.and();
				where.like(LOCATION, new SelectArg("%" + partLoc + "%"));
			}
			ret = where.query();

		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		return ret;
	}	

	

	//Will return the display detail for a supplier
	@Override
	public String toString() {
		
		// A null name or location shows as the text null, because string concatenation is used.
		return supplierName + " - " + location;
		
	}

	//Reloads this object from the given database
	public void refresh(DatabaseHelper dbh)
	{
		try {
			Dao<SupplierCode,?> codeDao = dbh.getCachedDao(SupplierCode.class);
			codeDao.refresh(this);
			
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}		
	}	

	/**
	 * Merges a parsed supplier keyed on company and account. With no match it inserts; otherwise
	 * it takes the existing id and updates that row in place, leaving inUse as the object holds
	 * it.
	 */
	public SupplierCode createOrUpdate(Dao<SupplierCode,Integer> supplierCodeDao) {
		
		try {
			QueryBuilder<SupplierCode,Integer> qb = supplierCodeDao.queryBuilder();
			Where<SupplierCode, Integer> where = qb.where();
			where.eq(COMPANY_NO, this.companyNo);
			where.and();
			where.eq(ACCOUNT_NO, this.accountNo);
			List<SupplierCode> supCodes = where.query();
			if(supCodes.size() == 0)
			{
				return supplierCodeDao.createIfNotExists(this);
			}
			else
			{
				this.id = supCodes.get(0).id;
				supplierCodeDao.update(this);
				return this;
			}

		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		
	}

	/**
	 * True only when exactly one row changed; SQLException reaches the caller.
	 */
	public boolean update(DatabaseHelper dbh) throws SQLException
	{
		Dao<SupplierCode,?> supplierCodeDao = dbh.getCachedDao(SupplierCode.class);
		int changedRows = supplierCodeDao.update(this);
		
		return (changedRows == 1) ? true : false;
	}
	

	public boolean delete(DatabaseHelper dbh) throws SQLException
	{
		Dao<SupplierCode,?> supplierCodeDao = dbh.getCachedDao(SupplierCode.class);
		int changedRows = supplierCodeDao.delete(this);
		
		return (changedRows == 1) ? true : false;
	}

	public SupplierCode createOrUpdate(DatabaseHelper dbh) throws SQLException {

		Dao<SupplierCode,Integer> supplierCodeDao = dbh.getCachedDao(SupplierCode.class);
		QueryBuilder<SupplierCode,Integer> qb = supplierCodeDao.queryBuilder();
		Where<SupplierCode, Integer> where = qb.where();
		List<SupplierCode> supCodes;
		
		//an empty account number denotes the head office
		this.accountNo = this.accountNo.trim();
		if(this.accountNo.length() == 0)
		{
			where.eq(COMPANY_NO, this.companyNo);
			supCodes = where.query();
			if(supCodes.size() == 0)
			{
				this.id = null;
				this.inUse = true;
				//set for head office
				this.location = DefaultSupplier.getValue(DefaultSupplier.HEAD_OFFICE);
				this.supplierName = DefaultSupplier.getValue(DefaultSupplier.HEAD_OFFICE);
				return supplierCodeDao.createIfNotExists(this);
			}
			else
			{
				//reuses the first existing head office entry
				for(SupplierCode sc : supCodes)
				{
					// A row counts as the head office when either its location or its name equals
					// HEAD OFFICE, ignoring case. Example: for company 2 with rows "Acme" at
					// "Leeds" and "Head Office" at "", the second row's id is the one updated.
					if(sc.location.equalsIgnoreCase("HEAD OFFICE") || 
							sc.supplierName.equalsIgnoreCase("HEAD OFFICE"))
					{
						this.id = sc.id;
						this.inUse = true;
						//set for head office
						this.location = DefaultSupplier.getValue(DefaultSupplier.HEAD_OFFICE);
						this.supplierName = DefaultSupplier.getValue(DefaultSupplier.HEAD_OFFICE);
						supplierCodeDao.update(this);
						return this;
					}
				}
				//no head office entry found
				this.id = null;
				this.inUse = true;
				//set for head office
				this.location = DefaultSupplier.getValue(DefaultSupplier.HEAD_OFFICE);
				this.supplierName = DefaultSupplier.getValue(DefaultSupplier.HEAD_OFFICE);
				return supplierCodeDao.createIfNotExists(this);
				
			}
		}
		else
		{
			where.eq(COMPANY_NO, this.companyNo).and().eq(ACCOUNT_NO, this.accountNo);
			supCodes = where.query();
			if(supCodes.size() == 0)
			{
				this.id = null;
				this.inUse = true;
				return supplierCodeDao.createIfNotExists(this);
			}
			else
			{
				// Reusing the stored id makes update overwrite the matching row; inUse is forced
				// true on both branches.
				this.id = supCodes.get(0).id;
				this.inUse = true;
				supplierCodeDao.update(this);
				return this;
			}
		}		
		
	}

	@Override
	public int hashCode() {
		int ret = 0;
		// Sums the hashes of the same three fields that equals compares, so equal suppliers share
		// a hash; supplierName, the ids and inUse play no part.
		ret += (companyNo != null) ? companyNo.hashCode() : 0;
		ret += (accountNo != null) ? accountNo.hashCode() : 0;
		ret += (location != null) ? location.hashCode() : 0;
		return ret;
	}

	@Override
	public boolean equals(Object obj) {
		// Each field pair is equal when both are null or both hold equal values; company, then
		// account, then location are checked.
		if (!(obj instanceof SupplierCode)) {
			return false;
		}
        SupplierCode other = (SupplierCode) obj;
        if (this.companyNo == null && other.companyNo != null || this.companyNo != null
                 && !this.companyNo.equals(other.companyNo))
        {
            return false;
        }
        if (this.accountNo == null && other.accountNo != null || this.accountNo != null
                && !this.accountNo.equals(other.accountNo))
        {
           return false;
        }
        if (this.location == null && other.location != null || this.location != null
                && !this.location.equals(other.location))
        {
           return false;
        }
        return true;
	}

	public String getDisplayDetails()
	{
		return supplierName.trim();
	}


}
