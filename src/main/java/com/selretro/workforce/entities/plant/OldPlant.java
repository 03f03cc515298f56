package com.selretro.workforce.entities.plant;

import java.sql.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * strict=false lets the XML contain elements this class does not map, without failing the read.
 */
@Root(name="SitePlantDetails", strict=false)
public class OldPlant {

	/**
	 * The three key fields are read from inside the pk element and must be present.
	 */
	@Element(required=true)
	@Path("pk")
	public String siteId = "";				//	NMBR	Site Id

	@Element(required=true)
	@Path("pk")
	public String customerId = "";			//	NUMBER	Customer Id

	@Element(required=true)
	@Path("pk")
	public String plantId = "";				//	NUMBER	Plant Id
	
	/**
	 * Optional fields keep their default when absent: empty text, or zero for the numeric ones.
	 */
	@Element(required=false)
	public String description = "";			//	STRNG	Description

	@Element(required=false)
	public String manufacturer = "";		//	STRNG	Manufacturer

	@Element(required=false)
	public String model = "";				//	STRNG	Model

	@Element(required=false)
	public String catalogueNo = "";			//	STRNG	Catalogue No

	@Element(required=false)
	public String ppmItemType = "";			//	STRNG	Ppm Item Type

	@Element(required=false)
	public String itemType = "";			//	STRNG	Item Type

	@Element(required=false)
	public String location = "";			//	STRNG	Location

	@Element(required=false)
	public int quantity = 0;				//	NUMBER	Quantity

	@Element(required=false)
	public String serialNumber = "";		//	STRNG	Serial Number

	@Element(required=false)
	public int servSeqCode = 0;				//	NUMBER	Service Sequence Code

	@Element(required=false)
	public double respTime = 0;				//	NUMBER	Response Time

	@Element(required=false)
	public int defRespTime = 0;				//	NUMBER	Default Response Time

	@Element(required=false)
	public int stdServTime = 0;

	@Element(required=false)
	public int repFreq = 0;					//	NUMBER	Repeat Frequency

	@Element(required=false)
	public String specCode = "";			//	STRNG	Special Code

	@Element(required=false)
	public String healthSafetyCode = "";	//	STRNG	Health Safety Code

	@Element(required=false)
	public String changeState = "";			//	STRNG	Change State

	/**
	 * The date fields have no default, so they stay null when the element is missing.
	 */
	@Element(required=false)
	public Date custWarExp;

	@Element(required=false)
	public Date manWarExp;					//	D		Manufacturer Warranty Expiry Date

	@Element(required=false)
	public String skillCode1 = "";			//	STRNG	Skill Code 1

	@Element(required=false)
	public String skillCode3 = "";			//	STRNG	Skill Code 3

	@Element(required=false)
	public String skillCode2 = "";			//	STRNG	Skill Code 2

	@Element(required=false)
	public String skillCode4 = "";			//	STRNG	Skill Code 4

	@Element(required=false)
	public String skillCode5 = "";			//	STRNG	Skill Code 5

	@Element(required=false)
	public String scheduleCode1 = "";		//	STRNG	Schedule Code 1

	@Element(required=false)
	public String scheduleCode2 = "";		//	STRNG	Schedule Code 2

	@Element(required=false)
	public String scheduleCode3 = "";		//	STRNG	Schedule Code 3

	@Element(required=false)
	public String scheduleCode4 = "";		//	STRNG	Schedule Code 4

	@Element(required=false)
	public String scheduleCode5 = "";		//	STRNG	Schedule Code 5

	@Element(required=false)                
	public Date instSchedDate;				//	D		Installed Schedule Date	

	
}
