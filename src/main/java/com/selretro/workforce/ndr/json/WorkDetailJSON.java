/*
 * Turns a WorkDetail, or any object with the same labelN, fieldN and typeN fields, into a flat
 * JSON map. For each slot from 1 to 20 that has a non-null label, it stores fieldN under the
 * camel-cased label.
 */
package com.selretro.workforce.ndr.json;

public class WorkDetailJSON extends JSONObject {

    protected final String LABEL = "label";

    protected final String FIELD = "field";

    protected final String TYPE = "type";

    private final String TAG = this.getClass().getSimpleName();

    public WorkDetailJSON(Object workDetailDefault) {

        for (int i = 1; i < 21; i++) {
            String label = (String) getFieldValue(LABEL + i,
                workDetailDefault);

            if (label != null) {
                // Slots with a null label are left out even when their field holds a value. Slots
                // whose labels map to the same key overwrite one another, so the last slot wins.
                this.put(camelCase(label), getValue(i, workDetailDefault));
            }
        }
    }

    /**
     * For example, "Work Carried Out" becomes "workCarriedOut": each call removes one space and
     * upper-cases the letter that follows it. An empty label, or one ending in a space, throws
     * StringIndexOutOfBoundsException.
     */
    private String camelCase(String string) {

        String firstAsLowerCase = string.substring(0, 1).toLowerCase()
                + string.substring(1);
        int indexOfSpace = firstAsLowerCase.indexOf(" ");

        if (indexOfSpace == -1) {
            return firstAsLowerCase;
        } else {
            return camelCase(firstAsLowerCase.substring(0, indexOfSpace)
                    + firstAsLowerCase.substring(indexOfSpace + 1,
                        indexOfSpace + 2).toUpperCase()
                    + firstAsLowerCase.substring(indexOfSpace + 2));
        }
    }
}
