/*
 * Stores one site-info row of twenty numbered field, type and label string slots tied to an
 * evaluation, and derives two views from the field slots. isCompletable and getSummary both walk
 * field1 to field20 in order. They read each slot through getFieldValue, which looks the member up
 * by name with reflection and returns null when the lookup or the access fails. isCompletable is
 * true only when every slot reads as null or empty; getSummary joins the non-empty values into
 * lines, or gives "None". Both are recomputed on every call from the current field values, and
 * both stay out of JSON together with the key and the parent link.
 */
package com.selretro.workforce.ndr.domain;

import android.util.Log;

import com.selretro.workforce.entities.DatabaseHelper;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Field;
import java.sql.SQLException;

/**
 * Listing completable and summary stops the two computed getters from being serialized as
 * properties. It also makes incoming JSON with those names be skipped instead of failing for lack
 * of a setter.
 */
@JsonIgnoreProperties({"id", "evaluation", "completable", "summary"})
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "site_info")
public class SiteInfo extends BaseEntity<SiteInfo> {

    public static final String ID = "_id";

    // Key assigned by the database on insert; null until the object has been created.
    @Override
    public Integer getId() {
        return id;
    }

    // Returns the row with this key, or null when none exists, with its evaluation already loaded.
    // SQL failures come back as unchecked exceptions.
    public static SiteInfo findForId(DatabaseHelper dbHelper, Integer id) {
        try {
            return (SiteInfo) dbHelper.getCachedDao(SiteInfo.class).queryForId(id);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // generatedId makes the database pick the value and ORMLite write it back here on create.
    @DatabaseField(generatedId = true, columnName = ID)
    public Integer id;

    // Column that stores only the parent evaluation's key.
    private static final String EVALUATION_ID = "evaluation_id";

    // Each constant is the exact column name used by the typeN field with the same number;
    // changing one renames the column that ORMLite expects.
    private static final String TYPE1 = "type1";
    private static final String TYPE2 = "type2";
    private static final String TYPE3 = "type3";
    private static final String TYPE4 = "type4";
    private static final String TYPE5 = "type5";
    private static final String TYPE6 = "type6";
    private static final String TYPE7 = "type7";
    private static final String TYPE8 = "type8";
    private static final String TYPE9 = "type9";
    private static final String TYPE10 = "type10";
    private static final String TYPE11 = "type11";
    private static final String TYPE12 = "type12";
    private static final String TYPE13 = "type13";
    private static final String TYPE14 = "type14";
    private static final String TYPE15 = "type15";
    private static final String TYPE16 = "type16";
    private static final String TYPE17 = "type17";
    private static final String TYPE18 = "type18";
    private static final String TYPE19 = "type19";
    private static final String TYPE20 = "type20";

    private static final String LABEL1 = "label1";
    private static final String LABEL2 = "label2";
    private static final String LABEL3 = "label3";
    private static final String LABEL4 = "label4";
    private static final String LABEL5 = "label5";
    private static final String LABEL6 = "label6";
    private static final String LABEL7 = "label7";
    private static final String LABEL8 = "label";
    private static final String LABEL9 = "label9";
    private static final String LABEL10 = "label10";
    private static final String LABEL11 = "label11";
    private static final String LABEL12 = "label12";
    private static final String LABEL13 = "label13";
    private static final String LABEL14 = "label14";
    private static final String LABEL15 = "label15";
    private static final String LABEL16 = "label16";
    private static final String LABEL17 = "label17";
    private static final String LABEL18 = "label18";
    private static final String LABEL19 = "label19";
    private static final String LABEL20 = "label20";

    private static final String HINT1 = "hint1";

    private static final String FIELD1 = "field1";
    private static final String FIELD2 = "field2";
    private static final String FIELD3 = "field3";
    private static final String FIELD4 = "field4";
    private static final String FIELD5 = "field5";
    private static final String FIELD6 = "field6";
    private static final String FIELD7 = "field7";
    private static final String FIELD8 = "field8";
    private static final String FIELD9 = "field9";
    private static final String FIELD10 = "field10";
    private static final String FIELD11 = "field11";
    private static final String FIELD12 = "field12";
    private static final String FIELD13 = "field13";
    private static final String FIELD14 = "field14";
    private static final String FIELD15 = "field15";
    private static final String FIELD16 = "field16";
    private static final String FIELD17 = "field17";
    private static final String FIELD18 = "field18";
    private static final String FIELD19 = "field19";
    private static final String FIELD20 = "field20";


    // The field slots are what isCompletable and getSummary inspect, found by the literal names
    // field1 to field20, so renaming these members silently makes those methods read null.
    @DatabaseField(columnName = FIELD1)
    public String field1;
    @DatabaseField(columnName = FIELD2)
    public String field2;
    @DatabaseField(columnName = FIELD3)
    public String field3;
    @DatabaseField(columnName = FIELD4)
    public String field4;
    @DatabaseField(columnName = FIELD5)
    public String field5;
    @DatabaseField(columnName = FIELD6)
    public String field6;
    @DatabaseField(columnName = FIELD7)
    public String field7;
    @DatabaseField(columnName = FIELD8)
    public String field8;
    @DatabaseField(columnName = FIELD9)
    public String field9;
    @DatabaseField(columnName = FIELD10)
    public String field10;
    @DatabaseField(columnName = FIELD11)
    public String field11;
    @DatabaseField(columnName = FIELD12)
    public String field12;
    @DatabaseField(columnName = FIELD13)
    public String field13;
    @DatabaseField(columnName = FIELD14)
    public String field14;
    @DatabaseField(columnName = FIELD15)
    public String field15;
    @DatabaseField(columnName = FIELD16)
    public String field16;
    @DatabaseField(columnName = FIELD17)
    public String field17;
    @DatabaseField(columnName = FIELD18)
    public String field18;
    @DatabaseField(columnName = FIELD19)
    public String field19;
    @DatabaseField(columnName = FIELD20)
    public String field20;

    @DatabaseField(columnName = TYPE1)
    public String type1;
    @DatabaseField(columnName = TYPE2)
    public String type2;
    @DatabaseField(columnName = TYPE3)
    public String type3;
    @DatabaseField(columnName = TYPE4)
    public String type4;
    @DatabaseField(columnName = TYPE5)
    public String type5;
    @DatabaseField(columnName = TYPE6)
    public String type6;
    @DatabaseField(columnName = TYPE7)
    public String type7;
    @DatabaseField(columnName = TYPE8)
    public String type8;
    @DatabaseField(columnName = TYPE9)
    public String type9;
    @DatabaseField(columnName = TYPE10)
    public String type10;
    @DatabaseField(columnName = TYPE11)
    public String type11;
    @DatabaseField(columnName = TYPE12)
    public String type12;
    @DatabaseField(columnName = TYPE13)
    public String type13;
    @DatabaseField(columnName = TYPE14)
    public String type14;
    @DatabaseField(columnName = TYPE15)
    public String type15;
    @DatabaseField(columnName = TYPE16)
    public String type16;
    @DatabaseField(columnName = TYPE17)
    public String type17;
    @DatabaseField(columnName = TYPE18)
    public String type18;
    @DatabaseField(columnName = TYPE19)
    public String type19;
    @DatabaseField(columnName = TYPE20)
    public String type20;
    @DatabaseField(columnName = LABEL1)
    public String label1;
    @DatabaseField(columnName = LABEL2)
    public String label2;
    @DatabaseField(columnName = LABEL3)
    public String label3;
    @DatabaseField(columnName = LABEL4)
    public String label4;
    @DatabaseField(columnName = LABEL5)
    public String label5;
    @DatabaseField(columnName = LABEL6)
    public String label6;
    @DatabaseField(columnName = LABEL7)
    public String label7;
    @DatabaseField(columnName = LABEL8)
    public String label8;
    @DatabaseField(columnName = LABEL9)
    public String label9;
    @DatabaseField(columnName = LABEL10)
    public String label10;
    @DatabaseField(columnName = LABEL11)
    public String label11;
    @DatabaseField(columnName = LABEL12)
    public String label12;
    @DatabaseField(columnName = LABEL13)
    public String label13;
    @DatabaseField(columnName = LABEL14)
    public String label14;
    @DatabaseField(columnName = LABEL15)
    public String label15;
    @DatabaseField(columnName = LABEL16)
    public String label16;
    @DatabaseField(columnName = LABEL17)
    public String label17;
    @DatabaseField(columnName = LABEL18)
    public String label18;
    @DatabaseField(columnName = LABEL19)
    public String label19;
    @DatabaseField(columnName = LABEL20)
    public String label20;

    // Required link to the parent evaluation. The column definition declares on delete cascade on
    // evaluation(_id), so deleting that row removes this one. Reads also load the evaluation
    // object itself.
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true,
            columnDefinition = "integer references evaluation(_id) on delete cascade",
            columnName = EVALUATION_ID)
    public Evaluation evaluation;

    public boolean isCompletable() {
        // Starts true, so a site info with all slots null or empty counts as completable.
        boolean completable = true;
        // The bound 21 covers slots 1 to 20 inclusive, and the name is built from the number, so i
        // = 7 reads field7.
        for (int i = 1; i < 21; i++) {
            String field = "field" + i;
            String value = getFieldValue(field);
            if (value != null) {
                // Any non-empty value makes the result false, so "YES", "NO" and a single space
                // all count; only null and "" keep it true. Example: field1 = "" and field2 = "NO"
                // gives false at i = 2.
                if (value.equals("YES") || !value.equals("")) {
                    completable = false;
                    // Once one slot is filled the result cannot change, so the remaining slots are
                    // not read.
                    break;
                }
            }
        }
        return completable;
    }

    // Builds one line per filled slot in slot order, each ending in a newline. Example: field1 =
    // "A", field4 = "B" and the rest null gives "A\nB\n".
    public String getSummary() {
        StringBuilder summary = new StringBuilder();
        for (int i = 1; i < 21; i++) {
            String field = "field" + i;
            String value = getFieldValue(field);
            if (value != null) {
                // Empty strings are skipped so they do not add blank lines to the summary.
                if (!value.equals("")) {
                    summary.append(value).append("\n");
                }
            }
        }
        // Nothing was appended, for example when every slot is null or "", so the text "None" is
        // returned instead of an empty string.
        if (summary.length() == 0) {
            summary.append("None");
        }
        return summary.toString();

    }

    // Reads a String member of this object by its name; every failure is logged and turned into
    // null, so callers treat an unreadable slot like an empty one.
    protected String getFieldValue(String fieldName) {
        try {
            Class<? extends SiteInfo> aClass = this.getClass();
            // getDeclaredField searches only the runtime class of this object, so the named member
            // must be declared directly on it. An unknown name such as "field21" ends in the
            // NoSuchFieldException branch.
            Field field = aClass.getDeclaredField(fieldName);

            try {
                // The members are public, so get works without setAccessible. The cast assumes a
                // String member, and a ClassCastException is not caught here.
                return (String) field.get(this);
            } catch (IllegalArgumentException e) {
                // Logged under the tag "SiteInfo"; returning null lets the calling loop go on to
                // the next slot.
                Log.e("SiteInfo", e.getMessage(), e);
                return null;
            } catch (IllegalAccessException e) {
                Log.e("SiteInfo", e.getMessage(), e);
                return null;
            }
        } catch (NoSuchFieldException e) {
            // A missing member gives null instead of an exception, so a wrong name reads as an
            // empty slot.
            Log.e("SiteInfo", e.getMessage(), e);
            return null;
        }
    }

    // Parent accessor kept out of JSON, so serializing a site info does not also serialize its
    // whole evaluation.
    @JsonIgnore
    public Evaluation getEvaluation() {
        return evaluation;
    }

}
