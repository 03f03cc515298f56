package com.selretro.workforce.entities.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * <p>A workforce work schedule object</p>
 */
@Root(name="WorkforceWS", strict=false)
public class WorkforceWS
{
    /**
     * Both code and description must be present for each work schedule entry.
     */
    @Element(required=true) 
    public String code; // Work schedule code

    @Element(required=true) 
    public String description; // Work schedule description
}
