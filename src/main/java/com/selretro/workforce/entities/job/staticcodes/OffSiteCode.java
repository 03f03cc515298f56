/*
 * Stores off-site codes, each with a description, a display sequence, and Y/N flags named
 * relinquish and rebook, and lists them in sequence order. forList adds an unsaved placeholder
 * entry. toString joins code and description for display, and the two flag methods turn the stored
 * letters into booleans.
 */
package com.selretro.workforce.entities.job.staticcodes;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "off_site_code")
@Root(name = "offSiteCodeList")
public class OffSiteCode
{
    private static final String ID = "_id";
    private static final String OFF_SITE_CODE_VERSION_ID = "off_site_code_version_id";
    private static final String RELINQUISH = "relinquish";
    private static final String REBOOK = "rebook";
    private static final String DESCRIPTION = "description";
    private static final String CODE = "code";
    private static final String SEQUENCE_ID = "sequence_id";

    @DatabaseField(columnName = ID, generatedId = true)
    public int id;

    @DatabaseField(columnName = OFF_SITE_CODE_VERSION_ID, canBeNull = false, foreign = true)
    public OffSiteCodeVersion version;

    @DatabaseField(columnName = CODE, canBeNull = false, uniqueIndexName = "idx_off_site_code_1")
    @Element(name = "offsiteCode")
    public String code;

    @DatabaseField(columnName = SEQUENCE_ID, canBeNull = false)
    @Element(name = "sequence")
    public Integer sequenceId;

    @DatabaseField(columnName = DESCRIPTION, canBeNull = false)
    @Element
    public String description;

    @DatabaseField(columnName = RELINQUISH, canBeNull = false)
    @Element
    public String relinquish;

    @DatabaseField(columnName = REBOOK, canBeNull = false)
    @Element
    public String rebook;

    /**
     * Orders by the stored sequence, ascending; database errors are rethrown as RuntimeException.
     */
    public static List<OffSiteCode> findAll(DatabaseHelper helper)
    {
        List<OffSiteCode> codes;

        try {
            Dao<OffSiteCode, Integer> dao = helper.getCachedDao(OffSiteCode.class);
            QueryBuilder<OffSiteCode, Integer> builder = dao.queryBuilder();
            builder.orderBy(SEQUENCE_ID, true);
            codes = builder.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return codes;
    }

    /**
     * Sets code to an empty string so toString gives " ~ Please Select" instead of starting with
     * null.
     */
    public static OffSiteCode forList()
    {
        OffSiteCode code = new OffSiteCode();
        code.code = "";
        code.description = "Please Select";
        return code;
    }

    @Override
    public String toString()
    {
        // For example, code "OS1" with description "No access" shows as "OS1 ~ No access".
        return this.code + " ~ " + this.description;
    }

    /**
     * Returns true only for an exact "Y"; "y", "N" or an empty value all give false.
     */
    public boolean rebook()
    {
        return rebook.equals("Y");
    }

    /**
     * Applies the same exact "Y" rule as rebook, to the relinquish column.
     */
    public boolean shouldRelinquish()
    {
        return relinquish.equals("Y");
    }
}
