/*
 * XML form of a job schedule-of-rate line: four quantities plus a nested SchedOfRateCompat. The
 * copying constructor fills these from a JobSchedOfRate. Because strict is false, unknown elements
 * are ignored on read.
 */
package com.selretro.workforce.entities.xml;

import com.selretro.workforce.entities.job.JobSchedOfRate;

import java.math.BigDecimal;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "jobSorList", strict = false)
public class JobSchedOfRateCompat
{
	@Element(name = "qRequired")
	public BigDecimal qRequired = new BigDecimal("0.00");

	@Element(name = "qOrdered")
	public BigDecimal qOrdered = new BigDecimal("0.00");

	@Element(name = "qDone")
	public BigDecimal qDone = new BigDecimal("0.00");

	@Element(name = "qToBeInvoiced")
	public BigDecimal qToBeInvoiced = new BigDecimal("0.00");

	@Element(name = "sor")
	public SchedOfRateCompat sor;

	/**
	 * The no-argument constructor lets Simple XML create instances while deserializing.
	 */
	public JobSchedOfRateCompat()
	{
	}

	public JobSchedOfRateCompat(JobSchedOfRate j)
	{
		qRequired = j.qtyRequired;
		qOrdered = j.qtyOrdered;
		qDone = j.qtyDone;
		qToBeInvoiced = j.qtyInvoiced;
		// Only the code and the five descriptions are copied, so the nested value and
		// markedupValue keep their 0.00 defaults.
		sor = new SchedOfRateCompat();
		sor.code = j.code;
		sor.description1 = j.getDesc1();
		sor.description2 = j.getDesc2();
		sor.description3 = j.getDesc3();
		sor.description4 = j.getDesc4();
		sor.description5 = j.getDesc5();
	}
}
