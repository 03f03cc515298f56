/*
 * Stores the local gang in timesheet_gang, one row per user name, each flagged as lead or member,
 * and wraps every ORMLite DAO call so a SQLException comes out as a RuntimeException. Static
 * finders look a row up by user name or id. findOrCreateLead and addMember reuse an existing row
 * for that name before they insert one, so an existing row keeps its old isLead value. The whole
 * table is treated as one gang: getLead, getGangMembers and getGang split it into a lead row and
 * the rest, and isLeadWithGang checks that at least one other row exists. Identity rests on the
 * generated id, which equals, hashCode and list removal all depend on.
 */
package com.selretro.workforce.entities.timesheet;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
@DatabaseTable(tableName = "timesheet_gang")
public class TimesheetGang {

    public static final String ID = "_id";

    private static final String USER_NAME = "user_name";
    private static final String IS_LEAD = "is_lead";


    /**
     * Null until the row is inserted; equals and hashCode compare only this field, so all unsaved
     * instances are equal to each other.
     */
    @DatabaseField(generatedId = true, columnName = ID)
    public Integer id;

    /**
     * Returns the first row whose user_name matches, or null when none does; if names repeat, the
     * row returned depends on the query's order.
     */
    public static TimesheetGang findForUserName(DatabaseHelper helper, String userName){

        try {
            Dao<TimesheetGang, Integer> dao = helper.getCachedDao(TimesheetGang.class);

            QueryBuilder<TimesheetGang, Integer> qb = dao.queryBuilder();
            Where<TimesheetGang, Integer> where = qb.where();
            where.eq(USER_NAME, userName);

            List<TimesheetGang> result = qb.query();

            return  (result.size() > 0) ? result.get(0) : null;


        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Returns an existing row for userName unchanged, even when it is not a lead; only when no row
     * matches is a new row inserted with isLead true, and createIfNotExists hands back the stored
     * row with its generated id.
     */
    public static TimesheetGang findOrCreateLead(DatabaseHelper helper, String userName){

        try {
            Dao<TimesheetGang, Integer> dao = helper.getCachedDao(TimesheetGang.class);

            QueryBuilder<TimesheetGang, Integer> qb = dao.queryBuilder();
            Where<TimesheetGang, Integer> where = qb.where();
            where.eq(USER_NAME, userName);

            List<TimesheetGang> result = qb.query();

            TimesheetGang timesheetGang;

            if(result.size() > 0){
                timesheetGang = result.get(0);
            } else {
                timesheetGang = new TimesheetGang();
                timesheetGang.userName = userName;
                timesheetGang.isLead = true;
                timesheetGang = dao.createIfNotExists(timesheetGang);

            }

            return  timesheetGang;

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Same lookup as findOrCreateLead, but a new row is inserted with isLead false; an existing
     * lead row with this name is returned as it is, not demoted.
     */
    public static TimesheetGang addMember(DatabaseHelper helper, String userName){

        try {
            Dao<TimesheetGang, Integer> dao = helper.getCachedDao(TimesheetGang.class);

            QueryBuilder<TimesheetGang, Integer> qb = dao.queryBuilder();
            Where<TimesheetGang, Integer> where = qb.where();
            where.eq(USER_NAME, userName);

            List<TimesheetGang> result = qb.query();

            TimesheetGang timesheetGang;

            if(result.size() > 0){
                timesheetGang = result.get(0);
            } else {
                timesheetGang = new TimesheetGang();
                timesheetGang.userName = userName;
                timesheetGang.isLead = false;
                timesheetGang = dao.createIfNotExists(timesheetGang);

            }

            return  timesheetGang;

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * True only when a row with this id exists, is a lead, and the table holds more than one row;
     * an unknown id gives false. Example: a lead plus two members counts 3, so true; a lone lead
     * counts 1, so false.
     */
    public static boolean isLeadWithGang(DatabaseHelper helper, Integer id){

        try {
            Dao<TimesheetGang, Integer> dao = helper.getCachedDao(TimesheetGang.class);

            TimesheetGang timesheetGang = dao.queryForId(id);

            if(timesheetGang != null){

                if(timesheetGang.isLead){

                    // The count includes the lead itself, so more than one means at least one
                    // other row.
                    if(dao.queryForAll().size() > 1){

                        return true;

                    }

                }

            }

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return false;

    }


    @DatabaseField(canBeNull = false, columnName = USER_NAME)
    @Element
    public String userName;

    /**
     * Starts false both in Java and in the column default, so a new instance is a member unless
     * set otherwise.
     */
    @DatabaseField(canBeNull = false, columnName = IS_LEAD, dataType = DataType.BOOLEAN_OBJ, defaultValue = "false")
    @Element
    public Boolean isLead = false;

    public TimesheetGang() { }

    public TimesheetGang(String userName) {
        this.userName = userName;
    }

    /**
     * All rows, the lead included, in the order the query returns them.
     */
    public static List<TimesheetGang> getMembers(DatabaseHelper helper){

        try {

            Dao<TimesheetGang, Integer> dao = helper.getCachedDao(TimesheetGang.class);
            return dao.queryForAll();

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    public static List<TimesheetGang> getGangMembers(DatabaseHelper helper){

        try {

            Dao<TimesheetGang, Integer> dao = helper.getCachedDao(TimesheetGang.class);

            List<TimesheetGang> list = dao.queryForAll();

            // Drop the lead so only the gang members remain
            for (TimesheetGang member: list) {

                // Only the first lead found is removed, and the break right after remove ends the
                // for-each before it steps over the changed list again.
                if(member.isLead){

                    list.remove(member);
                    break;

                }

            }

            return list;

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Null when no row has this id.
     */
    public static TimesheetGang findForId(DatabaseHelper helper, Integer id){

        try {

            Dao<TimesheetGang, Integer> dao = helper.getCachedDao(TimesheetGang.class);
            return dao.queryForId(id);

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Scans every row and returns the first with isLead set, or null when the table is empty or
     * holds no lead.
     */
    public static TimesheetGang getLead(DatabaseHelper helper){

        try {

            Dao<TimesheetGang, Integer> dao = helper.getCachedDao(TimesheetGang.class);

            List<TimesheetGang> list = dao.queryForAll();

            for (TimesheetGang member: list) {

                if(member.isLead){

                    return member;

                }

            }

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return null;

    }

    /**
     * Unsaved placeholder holding the 'Please Select' prompt; isValid rejects it, and its null id
     * makes it equal to any other unsaved instance.
     */
    public static TimesheetGang forList(){
        TimesheetGang timesheetGang = new TimesheetGang();
        timesheetGang.userName = "Please Select";
        return timesheetGang;
    }

    /**
     * Not a database or XML field; it only holds in-memory selection state.
     */
    public boolean selected = false;

    @Override
    public String toString() {
        // A lead row shows as 'Lead' rather than its user name.
        return isLead ? "Lead" : userName;
    }

    @Override
    public int hashCode() {
        // Hashes on id alone to match equals; every unsaved instance hashes to 0.
        return (id != null ? id.hashCode() : 0);
    }

    @Override
    public boolean equals(Object object) {

        if (!(object instanceof TimesheetGang)) {
            return false;
        }

        TimesheetGang other = (TimesheetGang) object;

        // Equal when both ids are null, or both are set and equal. Trace: null against null gives
        // (false || true) && true, so true; null against 5 fails the first clause, so false; 5
        // against 5 passes both.
        return (id != null || other.id == null) && (id == null || id.equals(other.id));

    }

    public boolean isValid(){
        // False for the 'Please Select' placeholder and for an entry named 'All'.
        return (!userName.equals("Please Select") && !userName.equals("All"));
    }

    /**
     * Instance form of the static check: it trusts this object's isLead instead of reading the row
     * again, then needs more than one row in the table.
     */
    public boolean isLeadWithGang(DatabaseHelper helper){

        try {
            if(isLead){
                Dao<TimesheetGang, Integer> dao = helper.getCachedDao(TimesheetGang.class);
                if(dao.queryForAll().size() > 1){
                    return true;
                }

            }

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return false;

    }

    /**
     * For a lead, returns every row except this one; for a non-lead, an empty list. remove(this)
     * matches by id through equals, so this must be a saved row for it to be dropped.
     */
    public List<TimesheetGang> getGang(DatabaseHelper helper){

        List<TimesheetGang> timesheetGangList = new ArrayList<TimesheetGang>();

        try {
            if(isLead){
                Dao<TimesheetGang, Integer> dao = helper.getCachedDao(TimesheetGang.class);
                timesheetGangList = dao.queryForAll();
                timesheetGangList.remove(this);
            }

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return timesheetGangList;

    }


    /**
     * True when exactly one row was deleted; ORMLite deletes by id, so an unsaved instance deletes
     * nothing and gives false.
     */
    public boolean delete(DatabaseHelper helper){

        boolean ok = false;

        try {
            Dao<TimesheetGang, Integer> dao = helper.getCachedDao(TimesheetGang.class);
            ok = (dao.delete(this) == 1);

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return ok;

    }

}
