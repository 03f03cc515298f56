/*
 * Serves as a base map for JSON objects whose keys and values are pulled by reflection from an
 * entity's numbered slot fields. getFieldValue resolves a field name, optionally a dotted path, on
 * an object, and getValue reads slot N's "field" value after consulting its "type". Subclasses
 * loop over the slot indices and put entries into this map, which serialises as a JSON object.
 */
package com.selretro.workforce.ndr.json;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;

public class JSONObject extends HashMap<String, Object> {

    protected final String LABEL = "label";

    protected final String FIELD = "field";

    protected final String TYPE = "type";

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Returns fieldN of the object, or null when that field is null or missing. typeN defaults to
     * "string" when null, and the switch has only a default branch, so every type returns the raw
     * field value unchanged.
     */
    protected Object getValue(int index, Object workDetailDefault) {

        Object object = null;
        Object fieldValue = getFieldValue(FIELD + index, workDetailDefault);

        if (fieldValue != null) {
            String type = (String) getFieldValue(TYPE + index,
                workDetailDefault);

            if (type == null) {
                type = "string";
            }

            switch (type.toLowerCase()) {
                default:
                    object = fieldValue;
            }
        }

        return object;
    }

    /**
     * A dotted name such as "a.b" reads field a of the object and then recurses to read b on that
     * value. getDeclaredField sees only fields declared on the object's own class, not inherited
     * ones. A missing or inaccessible field is logged and yields null.
     */
    protected Object getFieldValue(String fieldname,
        Object workDetailDefault) {

        Object object = null;

        try {
            int indexOfDot = fieldname.indexOf(".");

            if (indexOfDot != -1) {
                Field field = workDetailDefault.getClass().getDeclaredField(
                    fieldname.substring(0, indexOfDot));
                object = getFieldValue(fieldname.substring(indexOfDot + 1),
                    field.get(workDetailDefault));
            } else {
                // A null object at the final step yields null, which is how an absent slot comes
                // back.
                if (workDetailDefault != null) {
                    Field field = workDetailDefault.getClass().getDeclaredField(
                        fieldname);
                    object = field.get(workDetailDefault);
                }
            }
        } catch (NoSuchFieldException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return object;
    }
}
