/*
 * Maps a requisition user, given by engineer id and name, between XML and the req_user table, and
 * ties each row to a ReqUserCodeVersion by a non-null foreign key. findAll reads every row through
 * the cached DAO and wraps SQLException in RuntimeException.
 */
package com.selretro.workforce.entities.req.staticcodes;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;

@Root(name = "ReqUserCode")
@DatabaseTable(tableName = "req_user")
public class ReqUserCode {
	private static final String ENG_ID = "eng_id";
	private static final String FIRST_NAME = "first_name";
	private static final String SECOND_NAME = "second_name";
	private static final String ID = "_id";
	private static final String REQ_USER_CODE_VERSION_ID = "req_user_code_version_id";
	
	@DatabaseField(columnName=ID, generatedId=true)
	@Transient
	public int id;
	
	@DatabaseField(columnName=REQ_USER_CODE_VERSION_ID, foreign = true, canBeNull = false)
	public ReqUserCodeVersion version;
	
	@DatabaseField(columnName=ENG_ID, canBeNull = false)
	@Element
	public String engId;
		
	@DatabaseField(columnName=FIRST_NAME, canBeNull = false)
	@Element
	public String firstName;
	
	@DatabaseField(columnName=SECOND_NAME, canBeNull = false)
	@Element
	public String secondName;
	
	@Transient
	public boolean selected = false;


	
	public static List<ReqUserCode> findAll(DatabaseHelper dbh)
	{
		List<ReqUserCode> ret;
		
		try {
			Dao<ReqUserCode,?> reqUserCodeDao = dbh.getCachedDao(ReqUserCode.class);
			ret = reqUserCodeDao.queryForAll();
		
			} catch (SQLException e) {
				throw new RuntimeException(e);			
			}
		return ret;
	}
}
