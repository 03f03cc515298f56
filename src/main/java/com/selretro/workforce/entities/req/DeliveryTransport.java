/*
 * XML body of the CREATE_DELIVERY message, which DelDetails.populateMessage builds from the
 * requisition and the delivery being sent. Its element names, such as reqId, delNoteId, compId,
 * delDate and sentDate, match those DelDetails uses in XML. The item list is inline and optional.
 */
package com.selretro.workforce.entities.req;

import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Every element except the list is required, so a null deliveryNoteId or deliveryDate fails when
 * written; isSendable checks those two.
 */
@Root(name = "DelDetails")
public class DeliveryTransport {

    // --------------------------------------------------------
    // Instance Variables
    // --------------------------------------------------------
    /**
     * reqId.
     */
    @Element
    public String reqId;

    /**
     * deliveryNoteId
     */
    @Element(name = "delNoteId")
    public String deliveryNoteId;

    /**
     * compId.
     */
    @Element(name = "compId")
    public Integer companyNo;

    /**
     * Delivery date.
     */
    @Element(name = "delDate")
    public Date deliveryDate;

    /**
     * Sent date.
     */
    @Element
    public Date sentDate;

    /**
     * Delivery item entities list
     */
    @ElementList(inline = true, required = false)
    public List<DeliveryItemTransport> delItemsList;

    // --------------------------------------------------------
    // Constructors
    // --------------------------------------------------------

    /**
     * Constructor.
     */
    public DeliveryTransport() {
    }

}
