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

@Root(name = "PlantActionCodeVersion")
@DatabaseTable(tableName = "plant_action_code_version")
public class PlantActionCodeVersion implements Versionable {

    public static final String ID = "_id";
    public static final String LAST_AMENDED = "last_amended";

    @ElementList(inline = true, required = false)
    @ForeignCollectionField(eager = false)
    private Collection<PlantActionCode> codeList;
    @DatabaseField(columnName = ID, id = true)
    @Element
    public int id;
    @DatabaseField(columnName = LAST_AMENDED, canBeNull = false)
    @Element(required = true)
    public Date lastAmended;

    public Collection<PlantActionCode> getCodeList() {
        if (codeList == null)
            codeList = new ArrayList<>();
        return codeList;
    }

    @Override
    public void setNew() {
        this.id = 0;
        this.lastAmended = new Date(0);
    }

    @Override
    public void clearList() {
        this.codeList = null;

    }
    @Override
    public String getMessageName() {
        return "CHECK_PLANT_ACTION_CODES";
    }
}
