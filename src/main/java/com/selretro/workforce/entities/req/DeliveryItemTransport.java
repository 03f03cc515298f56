/*
 * Plain XML record for one delivered line inside the delivery message. populateMessage fills it
 * from the requisition item's line number, category and id, plus the delivered quantity. Each
 * field is a required element, so each must be set before writing.
 */
package com.selretro.workforce.entities.req;

import java.math.BigDecimal;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "deliveryItemsList")
public class DeliveryItemTransport {

    // --------------------------------------------------------
    // Instance Variables
    // --------------------------------------------------------
    /**
     * Line no.
     */
    @Element
    public Integer lineNo;

    /**
     * Category code.
     */
    @Element
    public String catId;

    /**
     * Requisition item id.
     */
    @Element
    public Integer itemId;

    /**
     * Delivered quantity.
     */
    @Element
    public BigDecimal quantity;

    // --------------------------------------------------------
    // Constructors
    // --------------------------------------------------------

    /**
     * Constructor.
     */
    public DeliveryItemTransport() {
    }

}
