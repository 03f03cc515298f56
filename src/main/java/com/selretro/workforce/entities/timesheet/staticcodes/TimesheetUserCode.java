/*
 * Maps timesheet user names that are read from XML and stored in timesheet_user_code, each linked
 * to a TimesheetUserCodeVersion. Finders return all rows, every row but one name, or one row by
 * id, and forList makes a 'Please Select' placeholder. createOrUpdate upserts by user name, and
 * the in-memory selected flag lets a list track choices without touching the table.
 */
package com.selretro.workforce.entities.timesheet.staticcodes;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "timesheetUserCodeList")
@DatabaseTable(tableName = "timesheet_user_code")
@SuppressWarnings("unused")
public class TimesheetUserCode{

    private static final String ID = "_id";
    private static final String USER_NAME = "user_name";
    private static final String TIMESHEET_USER_CODE_VERSION_ID = "timesheet_user_code_version_id";

    /**
     * Returns every row whose user_name differs from userName, so only the given name is left out.
     */
    public static List<TimesheetUserCode> findAllWithoutLead(DatabaseHelper helper, String userName){

        try {
            Dao<TimesheetUserCode, Integer> dao = helper.getCachedDao(TimesheetUserCode.class);

            QueryBuilder<TimesheetUserCode, Integer> qb = dao.queryBuilder();

            Where<TimesheetUserCode, Integer> where = qb.where();

            where.ne(USER_NAME, userName);

            // where.query() runs the query of the builder this Where came from.
            return where.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    public static List<TimesheetUserCode> findAll(DatabaseHelper helper){

        try {
            Dao<TimesheetUserCode, Integer> dao = helper.getCachedDao(TimesheetUserCode.class);

            QueryBuilder<TimesheetUserCode, Integer> qb = dao.queryBuilder();

            return qb.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    public static TimesheetUserCode forList(){
        TimesheetUserCode timesheetUserCode = new TimesheetUserCode();
        timesheetUserCode.userName = "Please Select";
        return timesheetUserCode;
    }

    /**
     * Null when no row has this id.
     */
    public static TimesheetUserCode findForId(DatabaseHelper helper, Integer id){

        try {

            Dao<TimesheetUserCode, Integer> dao = helper.getCachedDao(TimesheetUserCode.class);
            return dao.queryForId(id);

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    @DatabaseField(columnName = ID, generatedId = true)
    public int id;

    @DatabaseField(foreign = true, canBeNull = false, columnName = TIMESHEET_USER_CODE_VERSION_ID)
    public TimesheetUserCodeVersion version;

    /**
     * No unique index on this column, so one row per name depends on createOrUpdate finding the
     * name first.
     */
    @Element(name = "timesheetUserCode")
    @DatabaseField(canBeNull = false, columnName = USER_NAME)
    public String userName;

    public TimesheetUserCode() {
    }

    /**
     * Updates the first row with the same userName after taking its id, or inserts this object
     * when none exists; the returned object holds the stored id.
     */
    public TimesheetUserCode createOrUpdate(Dao<TimesheetUserCode, Integer> dao) throws SQLException {

        TimesheetUserCode retVal;

        QueryBuilder<TimesheetUserCode, Integer> qb = dao.queryBuilder();
        Where<TimesheetUserCode, Integer> where = qb.where();
        where.eq(USER_NAME, this.userName);

        List<TimesheetUserCode> result = qb.query();
        if (result.size() == 0) {
            retVal = dao.createIfNotExists(this);
        } else {
            this.id = result.get(0).id;
            dao.update(this);
            retVal = this;
        }

        return retVal;
    }

    @Override
    public String toString() {
        return this.userName;
    }

    /**
     * Neither stored nor serialised; holds in-memory selection state only.
     */
    public boolean selected = false;

}
