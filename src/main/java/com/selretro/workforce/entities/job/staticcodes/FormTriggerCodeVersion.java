/*
 * Holds one versioned block of form trigger codes, read from XML and stored as a row whose id
 * comes from the XML data rather than being generated. Its codes hang off it as a lazily loaded
 * ORMLite collection. The Versionable methods reset it to id zero and an epoch date, drop the
 * loaded codes, and give the fixed message name CHECK_FORM_TRIGGER.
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

@DatabaseTable(tableName = "form_trigger_code_version")
@Root(name = "FormTriggerPropertiesVersion")
public class FormTriggerCodeVersion implements Versionable
{
    private static final String ID = "_id";
    private static final String LAST_AMENDED = "last_amended";

    @ForeignCollectionField(eager = false)
    @ElementList(inline=true, required=false)
    private Collection<FormTriggerCode> codeList;
    /**
     * Creates an empty list when the field is null, so callers get a usable collection after
     * clearList or when the XML carried no code elements.
     */
    public Collection<FormTriggerCode> getCodeList()
    {
        if(this.codeList == null){
            this.codeList = new ArrayList<FormTriggerCode>();
        }
        return this.codeList;
    }

    /** This will identify the update block */
    @DatabaseField(id=true, columnName=ID)
    @Element
    public int id;

    @DatabaseField(canBeNull=false, columnName=LAST_AMENDED)
    @Element(required=true)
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
    public String getMessageName() {
        return "CHECK_FORM_TRIGGER";
    }
}
