/*
 * Holds the version header for pay codes: an id, a last amended date and, from XML, the inline
 * list of codes, which ORMLite loads lazily as the PayCode rows that point back here. Through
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

@Root(name = "PayCodesVersion")
@DatabaseTable(tableName = "pay_code_version")
public class PayCodeVersion implements Versionable {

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
    private Collection<PayCode> codeList;

    /**
     * Never returns null: a missing or cleared list is replaced by an empty one.
     */
    public Collection<PayCode> getCodeList() {
       if(codeList == null){
           codeList = new ArrayList<PayCode>();
       }
       return codeList;
    }

    @Override
    public void setNew() {
        // createDefaultPayCode relies on this blank state, id 0 and the epoch date, when no
        // version is stored yet.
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
        return "CHECK_PAY_CODES";
    }
}
