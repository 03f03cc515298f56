/*
 * Maps one WorkforceJobSOR XML element, through Simple XML annotations, to a work item with a
 * required code and quantity plus optional description lines and unit of measure. Optional fields
 * start with defaults that stay in place when their element is absent. The getters pass each
 * description line through checkDesc, so callers get trimmed text and never null.
 */
package com.selretro.workforce.entities.xml;

import java.math.BigDecimal;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * <p>An object representation of a work item (SOR) on a new job</p>
 * 
 * Sample:
		<WorkforceJobSOR>
		<sorCode>P1050</sorCode>
		<quantity>1.00</quantity>
		</WorkforceJobSOR>
 */
@Root(name="WorkforceJobSOR", strict=false)
public class WorkforceJobSOR
{
	@Element(name="sorCode", required=true)
	public String sorCode;
	
	@Element(name="quantity", required=true)
	public BigDecimal quantity;
	
	/**
	 * When no description element is present, this default stays and getDescription returns it.
	 */
	@Element(name="description", required=false) // Item description
	private String description = "Description not supplied";
	
	@Element(name="desc2", required=false) // Additional description
	private String desc2 = "";
	
	@Element(name="desc3", required=false) // Additional description
	private String desc3 = "";
	
	@Element(name="desc4", required=false) // Additional description
	private String desc4 = "";
	
	@Element(name="desc5", required=false) // Additional description
	private String desc5 = "";
	
	@Element(name="unitm", required=false) // Unit of measure
	private String unitm = "";
	
	
	public String getDescription()
	{
		return checkDesc(description);
	}
	
	public void setDescription(String value)
	{
		description = value;
	}
	
	
	public String getDesc2()
	{
		return checkDesc(desc2);
	}

	public void setDesc2(String desc2)
	{
		this.desc2 = desc2;
	}

	public String getDesc3()
	{
		return checkDesc(desc3);
	}

	public void setDesc3(String desc3)
	{
		this.desc3 = desc3;
	}

	public String getDesc4()
	{
		return checkDesc(desc4);
	}

	public void setDesc4(String desc4)
	{
		this.desc4 = desc4;
	}

	public String getDesc5()
	{
		return checkDesc(desc5);
	}

	public void setDesc5(String desc5)
	{
		this.desc5 = desc5;
	}

	/**
	 * Turns null into "" and trims, so "  Pipe  " comes back as "Pipe"; only the returned value
	 * changes, not the field.
	 */
	private String checkDesc(String desc)
	{
		if (desc == null)
			desc = "";
		
		return desc.trim();		
	}

	/**
	 * Unlike checkDesc, a null unitm is replaced in the field itself, so later reads also see "".
	 */
	public String getUnitM()
	{
		if (unitm == null)
			unitm = "";
		
		return unitm.trim();
	}
	
	public void setUnitm(String unitm)
	{
		this.unitm = unitm;
	}
	
}
