/*
 * Holds the version header for timesheet user codes: an id, a last amended date and, from XML, the
 * inline list of user codes, which ORMLite loads lazily as the rows that point back here. Through
 * Versionable the header can be reset to a blank version, drop its list, and name its check
 * message.
 */
package com.selretro.workforce.entities.timesheet.staticcodes;

import com.selretro.workforce.entities.job.staticcodes.Versionable;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "TimesheetUserCodeVersion")
@DatabaseTable(tableName = "timesheet_user_code_version")
public class TimesheetUserCodeVersion implements Versionable {

    public static final String ID = "_id";
    public static final String LAST_AMENDED = "last_amended";

    @Element
    @DatabaseField(columnName = ID, id = true)
    public Integer id;

    @Element(required = true)
    @DatabaseField(columnName = LAST_AMENDED, canBeNull = false)
    public Date lastAmended;

    @ElementList(inline = true, required = false)
    @ForeignCollectionField(eager = false)
    private Collection<TimesheetUserCode> codeList;

    /**
     * Replaces a missing or cleared list with an empty one, so the result is never null.
     */
    public Collection<TimesheetUserCode> getCodeList() {
       if(codeList == null){
           codeList = new ArrayList<TimesheetUserCode>();
       }
       return codeList;
    }

    @Override
    public void setNew() {
        // Id 0 and the epoch date mark a version that has not been received.
        id = 0;
        lastAmended = new Date(0);
    }

    @Override
    public void clearList() {
        // After this, getCodeList starts a fresh empty list.
        codeList = null;
    }

    @Override
    public String getMessageName() {
        return "CHECK_TIMESHEET_USERS";
    }
}
