/*
 * Turns a Reason-like object into a flat JSON map. For each slot from 1 to 20 that has a non-null
 * labelN, it adds the camel-cased label as the key and fieldN, read through JSONObject.getValue,
 * as the value.
 */
package com.selretro.workforce.ndr.json;

public class ReasonJSON extends JSONObject {

    protected final String LABEL = "label";

    protected final String FIELD = "field";

    protected final String TYPE = "type";

    private final String TAG = this.getClass().getSimpleName();

    public ReasonJSON(Object reasonDefault) {

        for (int i = 1; i < 21; i++) {
            String label = (String) getFieldValue(LABEL + i, reasonDefault);

            if (label != null) {
                // Two slots whose labels camel-case to the same key collide, and the later slot
                // overwrites the earlier one.
                this.put(camelCase(label), getValue(i, reasonDefault));
            }
        }
    }

    /**
     * Lower-cases the first character, then removes each space and upper-cases the letter after
     * it, one space per recursive call. For example, "Fault Found" becomes "faultFound". An empty
     * label, or one ending in a space, throws StringIndexOutOfBoundsException.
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
