/*
 * Approval is a database row in table approval1 that links to an Evaluation and holds a contact,
 * PO reference, approver, amount, name and signature bytes. It uses the create, update, refresh
 * and delete methods it inherits from BaseEntity, and adds findForId, which loads an approval by
 * its generated id through the helper's cached DAO.
 */
package com.selretro.workforce.ndr.domain;

import com.selretro.workforce.entities.DatabaseHelper;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Null fields are left out of the JSON, and so are id and evaluation, which means a serialized
 * approval carries no link back to its evaluation.
 */
@JsonIgnoreProperties(value = { "id", "evaluation" })
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "approval1")
public class Approval extends BaseEntity<Approval> {
	
	private static final String CONTACT = "contact";

	public static final String ID = "_id";

	private static final String EVALUATION_ID = "evaluation_id";

	private static final String VALUE = "value";

	private static final String PO_REF = "po_ref";

	private static final String APPROVED_BY = "approved_by";

	private static final String SIGNATURE = "signature";

	private static final String NAME = "name";
	
	// The id stays null until the row is created, which is what makes BaseEntity.upsert choose
	// create over update.
	@DatabaseField(generatedId = true, columnName = ID)
	public Integer id;
	
	// Reading an approval also loads its full Evaluation, and the column definition tells the
	// database to delete approvals when their evaluation row is deleted.
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, columnName = EVALUATION_ID, columnDefinition = "integer references evaluation(" + ID + ") on delete cascade")
	public Evaluation evaluation;
	
	@DatabaseField(columnName = CONTACT)
	public String contact;
	
	@DatabaseField(columnName = PO_REF)
	public String poRef;
	
	@DatabaseField(columnName = APPROVED_BY)
	public String approvedBy;
	
	@DatabaseField(columnName = VALUE)
	public BigDecimal value;
	
	@DatabaseField(columnName = SIGNATURE, dataType = DataType.BYTE_ARRAY)
	public byte[] signature;
	
	@DatabaseField(columnName = NAME)
	public String name;

	@Override
	public Integer getId() {
		return id;
	}

	// Returns null when no row has this id; a SQLException is rethrown unchecked, so callers need
	// no checked handling.
	public static Approval findForId(DatabaseHelper helper, Integer id) {
		try {
			Dao<Approval, Integer> dao = helper.getCachedDao(Approval.class);
			return dao.queryForId(id);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

}
