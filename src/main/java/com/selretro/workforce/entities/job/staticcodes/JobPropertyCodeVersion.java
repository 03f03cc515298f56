/*
 * Wraps one versioned block of job property codes. It is read from XML with an id taken from the
 * data rather than generated, stored as a row, and owns its JobPropertyCode rows through a lazily
 * loaded collection. The Versionable methods reset it to id zero and an epoch date, drop the
 * loaded codes, and give the fixed message name CHECK_REMOTEJOB_PROPERTIES.
 */
package com.selretro.workforce.entities.job.staticcodes;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "job_property_code_version")
@Root(name = "RemoteJobPropertiesVersion")
public class JobPropertyCodeVersion implements Versionable
{
    public static final String ID = "_id";
    public static final String LAST_AMENDED = "last_amended";

    @ForeignCollectionField(eager = false)
    @ElementList(inline=true, required=false)
    private Collection<JobPropertyCode> codeList;
    /**
     * Builds an empty list when the field is null, which happens after clearList or when the XML
     * carried no codes.
     */
    public Collection<JobPropertyCode> getCodeList()
    {
        if(this.codeList == null){
            this.codeList = new ArrayList<JobPropertyCode>();
        }
        return this.codeList;
    }

    /** This will identify the update block */
    @DatabaseField(id=true, columnName= ID)
    @Element
    public int id;

    @DatabaseField(canBeNull = false, columnName = LAST_AMENDED)
    @Element(required = true)
    public Date lastAmended;

    @Override
    public void setNew() {
        id = 0;
        lastAmended = new Date(0L);
    }

    @Override
    public void clearList()
    {
        codeList = null;
    }

    @Override
    public String getMessageName()
    {
        return "CHECK_REMOTEJOB_PROPERTIES";
    }
}
