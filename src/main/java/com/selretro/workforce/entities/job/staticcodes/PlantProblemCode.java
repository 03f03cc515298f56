package com.selretro.workforce.entities.job.staticcodes;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "plantProblemCodeList")
@DatabaseTable(tableName = "plant_problem_code")
public class  PlantProblemCode {

    private static final String ID = "_id";
    private static final String PLANT_PROBLEM_CODE_VERSION_ID = "plant_problem_code_version_id";
    private static final String SEQUENCE_ID = "sequence_id";
    private static final String CODE = "code";
    private static final String DESCRIPTION = "description";

    @DatabaseField(columnName = ID, generatedId = true)
    public int id;
    @DatabaseField(columnName = PLANT_PROBLEM_CODE_VERSION_ID, foreign = true, canBeNull = false)
    public PlantProblemCodeVersion version;
    @DatabaseField(columnName = CODE, uniqueIndexName = "idx_plant_problem_code_1", canBeNull = false)
    @Element(name = "problemCode")
    public String code;
    @DatabaseField(columnName = DESCRIPTION, canBeNull = false)
    @Element
    public String description;
    @DatabaseField(columnName = SEQUENCE_ID, canBeNull = false, defaultValue = "1")
    public Integer sequenceId = 1;

    public static List<PlantProblemCode> findAll(DatabaseHelper helper) {
        List<PlantProblemCode> codes;
        try {
            codes = helper.getCachedDao(PlantProblemCode.class).queryBuilder().orderBy(SEQUENCE_ID, true).query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return codes;
    }

    public static PlantProblemCode forList() {
        PlantProblemCode code = new PlantProblemCode();
        code.code = "";
        code.description = "Please Select";
        return code;
    }

    @Override
    public String toString() {
        return description;
    }

    public boolean isValid() {
        return !description.equals("Please Select");
    }
}
