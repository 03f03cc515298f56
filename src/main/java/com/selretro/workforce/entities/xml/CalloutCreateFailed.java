/*
 * Plain data holder with company number, house number, postcode and a reason text, all stored as
 * strings.
 */
package com.selretro.workforce.entities.xml;

public class CalloutCreateFailed
{
	public String companyNo;

	public String houseNo;

	public String postCode;

	public String reason;
}
