/*
 * XML-only status record with a required numeric id and an optional description.
 */
package com.selretro.workforce.entities.req;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="Status")
class Status {

    @Element
    public Integer statusId;

    @Element(required = false)
    public String description;
}
