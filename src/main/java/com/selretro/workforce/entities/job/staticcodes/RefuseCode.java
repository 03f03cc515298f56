package com.selretro.workforce.entities.job.staticcodes;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "refusedCodeList")
@DatabaseTable(tableName = "refuse_code")
public class RefuseCode {

    private static final String ID = "_id";
    private static final String REFUSE_CODE_VERSION_ID = "refuse_code_version_id";
    private static final String SEQUENCE_ID = "sequence_id";
    private static final String CODE = "code";
    private static final String DESCRIPTION = "description";

    @DatabaseField(columnName = ID, generatedId = true)
    public int id;
    @DatabaseField(columnName = REFUSE_CODE_VERSION_ID, foreign = true, canBeNull = false)
    public RefuseCodeVersion version;
    @DatabaseField(columnName = CODE, uniqueIndexName = "idx_refuse_code_1", canBeNull = false)
    @Element(name = "refusedCode")
    public String code;
    @DatabaseField(columnName = DESCRIPTION, canBeNull = false)
    @Element
    public String description;
    @DatabaseField(columnName = SEQUENCE_ID, canBeNull = false)
    @Element(name = "sequence")
    public Integer sequenceId;

    public static List<RefuseCode> findAll(DatabaseHelper helper) {
        List<RefuseCode> codes;
        try {
            codes = helper.getCachedDao(RefuseCode.class).queryBuilder().orderBy(SEQUENCE_ID, true).query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return codes;
    }

    public static RefuseCode forList() {
        RefuseCode code = new RefuseCode();
        code.code = "";
        code.description = "Please Select";
        return code;
    }

    @Override
    public String toString() {
        return code + " ~ " + description;
    }
}
