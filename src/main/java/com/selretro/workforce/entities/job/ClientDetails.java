/*
 * Holds client records, both as database rows and as XML elements, each owning a lazily loaded
 * collection of SiteDetails. createIfNotThere upserts by the natural key company number plus
 * account number. It inserts when no row has that pair; otherwise it takes over the existing row's
 * id and overwrites that row. deleteIfNoSites removes a stored client whose site collection is
 * empty.
 */
package com.selretro.workforce.entities.job;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName="client_details")
@Root
public class ClientDetails implements Serializable {


	private final String LOG_TAG = getClass().getSimpleName();
	
	private static final long serialVersionUID = 1L;

	private static final String ID = "_id";

	private static final String NAME = "name";

	private static final String ADDRESS1 = "address1";

	private static final String ADDRESS2 = "address2";

	private static final String ADDRESS3 = "address3";

	private static final String ADDRESS4 = "address4";

	private static final String POSTCODE = "postcode";

	private static final String CONTACT = "contact";

	private static final String PHONE = "phone";

	private static final String EMAIL = "email";

	private static final String COMMENTS = "comments";

	private static final String COMPANY_NO = "company_no";

	private static final String ACCOUNT_NO = "account_no";

	/**
	 * Sharing the index name with companyNo makes the pair (company_no, account_no) one composite
	 * unique key, not two separate ones.
	 */
	@DatabaseField(columnName=ACCOUNT_NO, uniqueIndexName="idx_client_details_1", canBeNull=false)
	@Element
	public String accountNo;
	
	/**
	 * Generated by the database and not mapped to XML, so a parsed client arrives with id 0 until
	 * createIfNotThere sets it.
	 */
	@DatabaseField(columnName=ID, generatedId=true)
	public int id; 

	@DatabaseField(columnName=NAME, canBeNull=false)
	@Element
	public String name;

	@DatabaseField(columnName=ADDRESS1, canBeNull=false)
	@Element
	public String address1;
	@DatabaseField(columnName=ADDRESS2, canBeNull=false)
	@Element
	public String address2;
	@DatabaseField(columnName=ADDRESS3, canBeNull=false)
	@Element
	public String address3;
	@DatabaseField(columnName=ADDRESS4, canBeNull=false)
	@Element
	public String address4;
	
	@DatabaseField(columnName=POSTCODE, canBeNull=false)
	@Element
	public String postcode; 
	
	@DatabaseField(columnName=CONTACT)
	@Element
	public String contact; 
	
	@DatabaseField(columnName=PHONE)
	@Element
	public String phone; 
	
	@DatabaseField(columnName=EMAIL)
	@Element
	public String email; 
	
	@DatabaseField(columnName=COMPANY_NO, uniqueIndexName = "idx_client_details_1", canBeNull=false)
	@Element
	public int companyNo; 
	
	/**
	 * Lazy foreign collection; getSites supplies an empty list when it is null.
	 */
	@ForeignCollectionField(eager = false)
	@ElementList(inline=true)
	public Collection<SiteDetails> sites;
	
	@DatabaseField(columnName=COMMENTS)
	@Element
	public String comments; 

	public static void deleteIfNoSites(DatabaseHelper helper,
			Integer clientId) throws SQLException {
		Dao<ClientDetails, Integer> clientDao = helper.getCachedDao(ClientDetails.class);
		// The client row is expected to exist for clientId; queryForId yields null otherwise.
		ClientDetails clientDetails = clientDao.queryForId(clientId);		
		if (clientDetails.getSites().size() == 0) {
			clientDao.delete(clientDetails);
		}
	}

	public ClientDetails createIfNotThere(DatabaseHelper helper) throws SQLException {
		ClientDetails result = null;
		Dao<ClientDetails, Integer> dao = helper.getCachedDao(ClientDetails.class);
		Where<ClientDetails, Integer> where = dao.queryBuilder().where();
		where.eq(COMPANY_NO, companyNo);
		where.and();
		where.eq(ACCOUNT_NO, accountNo);
		List<ClientDetails> clientList = where.query();
		
		if (clientList.size() == 0) {
			result = dao.createIfNotExists(this);
		} else {
			// Copying the existing id makes createOrUpdate update that row instead of inserting a
			// second row with the same company and account pair, which the unique index would
			// reject.
			id = clientList.get(0).id;
			dao.createOrUpdate(this);
			result = this;
		}
		return result;
	}

	/**
	 * Reloads this object's columns from its row by id; any failure is caught and leaves the
	 * fields as they were.
	 */
	public void refresh(DatabaseHelper helper) {
		try {
			Dao<ClientDetails, Integer> dao = helper.getCachedDao(ClientDetails.class);
			dao.refresh(this);
		} catch (Exception e) {
			
		}
	}

	/**
	 * Always emits four lines joined by newlines, even for blank parts; e.g. "1 High St", "",
	 * "Town", "" gives "1 High St\n\nTown\n".
	 */
	public String getAddress() {
		StringBuilder sb = new StringBuilder();
		sb.append(address1.trim()).append("\n");
		sb.append(address2.trim()).append("\n");
		sb.append(address3.trim()).append("\n");
		sb.append(address4.trim());
		return sb.toString(); 
	}

	public Collection<SiteDetails> getSites() {
		if (sites == null) {
			sites = new ArrayList<SiteDetails>();
		}
		return sites;
	}
	
}
