/*
 * XML body naming a requisition to delete by company number and requisition id, under root element
 * ReqDelete.
 */
package com.selretro.workforce.entities.req;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Both elements are required by default, so neither companyNo nor reqId may be null when written.
 */
@Root(name = "ReqDelete")
public class ReqDelete {

    // --------------------------------------------------------
    // Instance Variables
    // --------------------------------------------------------
    /**
     * Company number.
     */
    @Element
    public Integer companyNo;

    /**
     * reqId
     */
    @Element
    public String reqId;

    // --------------------------------------------------------
    // Constructors
    // --------------------------------------------------------

    /**
     * Constructor.
     */
    public ReqDelete() {
    }
}
