/*
 * Groups job stage codes under one version row with a locally generated id, while the version
 * number from the XML element named id is kept separately in versionId. The codes form a lazily
 * loaded collection. The Versionable methods reset the row to id zero and an epoch date, drop the
 * loaded codes, and give the message name CHECK_JOB_STAGE_CODES.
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

@DatabaseTable(tableName = "job_stage_code_version")
@Root(name = "JobStageCodeVersion")
public class JobStageCodeVersion implements Versionable
{
    public static final String LAST_AMENDED = "last_amended";
    public static final String VERSION_ID = "version_id";
    public static final String ID = "_id";

    @ForeignCollectionField(eager = false)
    @ElementList(inline=true, required=false)
    private Collection<JobStageCode> codeList;
    /**
     * Returns a new empty list when the field is null, as happens after clearList or when an XML
     * block has no codes.
     */
    public Collection<JobStageCode> getCodeList()
    {
        if(this.codeList == null){
            this.codeList = new ArrayList<JobStageCode>();
        }
        return this.codeList;
    }

    /** This will identify the update block */
    @DatabaseField(generatedId=true, columnName=ID)
    public int id;

    @DatabaseField(canBeNull=false, columnName=LAST_AMENDED)
    @Element(required=true)
    public Date lastAmended;

    @DatabaseField(columnName=VERSION_ID)
    @Element(name="id")
    public int versionId;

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
        return "CHECK_JOB_STAGE_CODES";
    }
}
