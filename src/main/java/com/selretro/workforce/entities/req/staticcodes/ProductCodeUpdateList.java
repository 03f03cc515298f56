/*
 * Maps an XML products element: a required install attribute and an inline list of item entries
 * that may be absent. getCodeList swaps a missing list for an empty one stored on the object, so
 * callers can iterate without a null check.
 */
package com.selretro.workforce.entities.req.staticcodes;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "products")
public class ProductCodeUpdateList {

    @Attribute
    public String install;

    @ElementList(required = false, inline = true)
    public List<ProductCode> updateList;

    public List<ProductCode> getCodeList() {
        if (updateList == null) {
            updateList = new ArrayList<ProductCode>();
        }
        return updateList;
    }

}
