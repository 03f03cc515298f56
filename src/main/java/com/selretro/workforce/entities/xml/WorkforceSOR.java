/*
 * Maps a WorkforceSOR XML element to a priced work item: price list, code, value and four
 * description lines. Every element is required, so parsing fails when one is absent; the
 * description lines go through EmptyStringConvertor.
 */
package com.selretro.workforce.entities.xml;

import java.math.BigDecimal;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * <p>A workforce item (SOR record)</p>
 */
@Root(name="WorkforceSOR", strict=false)
public class WorkforceSOR
{
	
    @Element(required=true) 
    public String priceList; 	// Price list

    @Element(required=true) 
    public String sorCode; 

    /**
     * BigDecimal keeps the value exactly as written in the XML.
     */
    @Element(required=true) 
    public BigDecimal value; 

    @Element(required=true) 
    @Convert(EmptyStringConvertor.class)
    public String desc1; 		// Description line 1

    @Element(required=true) 
    @Convert(EmptyStringConvertor.class)
    public String desc2; 		// Description line 2

    @Element(required=true) 
    @Convert(EmptyStringConvertor.class)
    public String desc3; 		// Description line 3

    @Element(required=true) 
    @Convert(EmptyStringConvertor.class)
    public String desc4; 		// Description line 4
}
