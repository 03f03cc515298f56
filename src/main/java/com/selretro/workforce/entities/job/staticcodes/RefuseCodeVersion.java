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

@Root(name = "RefusedCodeVersion")
@DatabaseTable(tableName = "refuse_code_version")
public class  RefuseCodeVersion implements Versionable{

    private static final String ID = "_id";
    private static final String LAST_AMENDED = "last_amended";

    @ElementList(inline = true, required = false)
    @ForeignCollectionField(eager = false)
    private Collection<RefuseCode> codeList;
    @DatabaseField(columnName = ID, id = true)
    @Element(required = true)
    public int id;
    @DatabaseField(columnName = LAST_AMENDED, canBeNull = false)
    @Element(required = true)
    public Date lastAmended;

    public Collection<RefuseCode> getCodeList() {
        if (codeList == null)
            codeList = new ArrayList<>();
        return codeList;
    }

    @Override
    public void setNew() {
        id = 0;
        lastAmended = new Date(0);
    }

    @Override
    public void clearList() {
        codeList = null;

    }
    @Override
    public String getMessageName() {
        return "CHECK_REFUSED_CODES";
    }
}
