/*
 * Maps pay codes that are read from XML and stored in pay_code, each linked to a PayCodeVersion
 * and unique on code. Finders list all codes or only those not discontinued, both in ascending
 * sequence order, or fetch one by code. createOrUpdate upserts by code, and createDefaultPayCode
 * seeds a basic time code, adding a blank version first when none exists. isTime, isMoney and
 * isValid classify a code for callers.
 */
package com.selretro.workforce.entities.timesheet.staticcodes;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "payCodesList")
@DatabaseTable(tableName = "pay_code")
public class PayCode {

    private static final String ID = "_id";
    private static final String CODE = "code";
    private static final String SEQUENCE_ID = "sequence_id";
    private static final String CODE_TYPE = "code_type";
    private static final String VIXEN_CODE = "vixen_code";
    private static final String DESCRIPTION = "description";
    private static final String PAY_CODE_VERSION_ID = "pay_code_version_id";
    private static final String DISCONTINUED = "discontinued";

    public static List<PayCode> findAll(DatabaseHelper helper){

        try {
            Dao<PayCode, Integer> dao = helper.getCachedDao(PayCode.class);

            QueryBuilder<PayCode, Integer> qb = dao.queryBuilder();
            // Ascending by sequence; codes that share a sequence value have no set order among
            // themselves.
            qb.orderBy(SEQUENCE_ID,true);

            return qb.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    public static List<PayCode> findAllInUse(DatabaseHelper helper){

        try {
            Dao<PayCode, Integer> dao = helper.getCachedDao(PayCode.class);

            QueryBuilder<PayCode, Integer> qb = dao.queryBuilder();
            qb.orderBy(SEQUENCE_ID,true);
            // Keeps only rows whose discontinued flag is false.
            Where<PayCode, Integer> where = qb.where();
            where.eq(DISCONTINUED, false);

            return qb.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Lets SQLException reach the caller; returns the match or null, at most one because code has
     * a unique index.
     */
    public static PayCode findForCode(DatabaseHelper helper, String code) throws SQLException {

        Dao<PayCode, Integer> dao = helper.getCachedDao(PayCode.class);

        QueryBuilder<PayCode, Integer> qb = dao.queryBuilder();
        Where<PayCode, Integer> where = qb.where();
        where.eq(CODE, code);

        List<PayCode> list = qb.query();

        if(list.size() > 0) return list.get(0);

        return null;

    }

    public static PayCode forList(){
        PayCode payCode = new PayCode();
        payCode.code = "";
        payCode.description = "Please Select";
        return payCode;
    }

    /**
     * Creates a version only when none exists; if versions already exist, the first one is used.
     */
    public static PayCode createDefaultPayCode(DatabaseHelper helper) throws SQLException {

        PayCodeVersion version = null;

        Dao<PayCodeVersion, Integer> versionDao = helper.getCachedDao(PayCodeVersion.class);
        Dao<PayCode, Integer> payCodeDao = helper.getCachedDao(PayCode.class);

        List<PayCodeVersion> versions = versionDao.queryForAll();
        // The foreign version field needs a stored row, so an empty version table gets a blank one
        // with id 0 and the epoch date.
        if(versions.size() == 0){
            version = new PayCodeVersion();
            version.setNew();
            version = versionDao.createIfNotExists(version);
        } else {
            version = versions.get(0);
        }

        PayCode payCode = new PayCode();
        payCode.code = "BAS";
        payCode.description = "BASIC RATE";
        payCode.codeType = "T";
        payCode.version = version;
        // Upserts by code, so a second call rewrites the existing BAS row instead of colliding
        // with the unique index.
        payCode = payCode.createOrUpdate(payCodeDao);

        return payCode;

    }

    @DatabaseField(columnName = ID, generatedId = true)
    public Integer id;

    @DatabaseField(foreign = true, canBeNull = false, columnName = PAY_CODE_VERSION_ID)
    public PayCodeVersion version;

    @Element(name = "payCode")
    @DatabaseField(canBeNull = false, columnName = CODE, uniqueIndexName = "idx_pay_code_1")
    public String code;

    @Element
    @DatabaseField(canBeNull = false, columnName = DESCRIPTION)
    public String description;

    @Element(name = "codeType")
    @DatabaseField(canBeNull = false, columnName = CODE_TYPE, defaultValue = "T")
    public String codeType;

    @Element(name = "vixenCode")
    @DatabaseField(canBeNull = false, columnName = VIXEN_CODE, defaultValue = "")
    public String vixenCode;

    @Element(name = "sequence", required = false)
    @DatabaseField(canBeNull = false, columnName = SEQUENCE_ID, defaultValue = "0")
    public Integer sequenceId = 0;

    /**
     * Read from XML only, with no DatabaseField; findAllInUse filters on discontinued, not on
     * this.
     */
    @Element(name = "inuse", required = false)
    public String inUse = "Y";

    @Element(required = false)
    @DatabaseField(canBeNull = false, columnName = DISCONTINUED, dataType = DataType.BOOLEAN, defaultValue = "false")
    public boolean discontinued;

    public PayCode() {
    }

    /**
     * If a row with this code exists, its id is copied here and that row is updated with all of
     * this object's fields; otherwise this object is inserted. The returned object carries the
     * stored id.
     */
    public PayCode createOrUpdate(Dao<PayCode, Integer> dao) throws SQLException {

        PayCode retVal;

        QueryBuilder<PayCode, Integer> qb = dao.queryBuilder();
        Where<PayCode, Integer> where = qb.where();
        where.eq(CODE, this.code);

        List<PayCode> result = qb.query();
        if (result.size() == 0) {
            retVal = dao.createIfNotExists(this);
        } else {
            this.id = result.get(0).id;
            dao.update(this);
            retVal = this;
        }

        return retVal;
    }


    public boolean isTime(){
        // 'T' marks a time code and 'M' a money code; any other value is neither, and a null
        // codeType throws.
        return this.codeType.equals("T");
    }

    public boolean isMoney(){
        return this.codeType.equals("M");
    }

    @Override
    public String toString() {
        return this.description;
    }

    public boolean isValid(){
        // False only for the 'Please Select' placeholder that forList builds.
        return (!this.description.equals("Please Select"));
    }
}
