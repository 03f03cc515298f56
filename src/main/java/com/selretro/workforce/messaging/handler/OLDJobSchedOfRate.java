/*
 * One schedule-of-rates line from the job SOR XML, bound by Simple XML to a nested sor rate entry
 * and four decimal quantities; OLDJobMessageHandler turns each into a stored JobSchedOfRate row.
 */
package com.selretro.workforce.messaging.handler;

import com.selretro.workforce.entities.job.staticcodes.SchedOfRate;

import java.io.Serializable;
import java.math.BigDecimal;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "jobSorList")
public class OLDJobSchedOfRate implements Serializable {
    private static final String LOG_TAG = OLDJobSchedOfRate.class.getSimpleName();
    private static final long serialVersionUID = 1L;

    @Element(name = "sor")
    public SchedOfRate schedOfRate;

    @Element(name = "qRequired")
    public BigDecimal qtyRequired = new BigDecimal("0.00");

    @Element(name = "qOrdered")
    public BigDecimal qtyOrdered = new BigDecimal("0.00");

    @Element(name = "qDone")
    public BigDecimal qtyDone = new BigDecimal("0.00");

    @Element(name = "qToBeInvoiced")
    public BigDecimal qtyInvoiced = new BigDecimal("0.00");
}
