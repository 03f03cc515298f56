/*
 * Turns a site-info object into a flat JSON map, unlike its siblings keying each entry by the
 * camel-cased typeN rather than labelN. Slots 1 to 20 with a null type are skipped, and each value
 * is fieldN as returned by JSONObject.getValue.
 */
package com.selretro.workforce.ndr.json;

public class SiteInfoJSON extends JSONObject {

    protected final String LABEL = "label";

    protected final String FIELD = "field";

    protected final String TYPE = "type";

    private final String TAG = this.getClass().getSimpleName();

    public SiteInfoJSON(Object siteinfoDefault) {

        for (int i = 1; i < 21; i++) {
            String type = (String) getFieldValue(TYPE + i, siteinfoDefault);

            if (type != null) {
                // The key comes from typeN. For example, type "Access Code" stores fieldN under
                // "accessCode", and duplicate keys keep the last slot.
                this.put(camelCase(type), getValue(i, siteinfoDefault));
            }
        }
    }

    /**
     * Works the same as the label camel-casing in ReasonJSON: "Access Code" becomes "accessCode".
     * An empty string, or one ending in a space, throws.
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
