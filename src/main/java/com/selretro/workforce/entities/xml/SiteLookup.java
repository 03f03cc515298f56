/*
 * XML site record whose string fields start as empty strings and go through EmptyStringConvertor.
 * companyNo starts at 1. getAddress joins the house number and four address lines into one block
 * of text.
 */
package com.selretro.workforce.entities.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root(name = "SiteLookup", strict = false)
public class SiteLookup
{
	@Element(required = true)
	public Integer companyNo = 1;

	@Element(required = true)
	@Convert(EmptyStringConvertor.class)
	public String accountNo = "";

	@Element(required = true)
	@Convert(EmptyStringConvertor.class)
	public String uprn = "";

	@Element(required = true)
	@Convert(EmptyStringConvertor.class)
	public String name = "";

	@Element(required = false)
	@Convert(EmptyStringConvertor.class)
	public String houseNo = "";

	@Element(required = false)
	@Convert(EmptyStringConvertor.class)
	public String address1 = "";

	@Element(required = false)
	@Convert(EmptyStringConvertor.class)
	public String address2 = "";

	@Element(required = false)
	@Convert(EmptyStringConvertor.class)
	public String address3 = "";

	@Element(required = false)
	@Convert(EmptyStringConvertor.class)
	public String address4 = "";

	@Element(required = false)
	@Convert(EmptyStringConvertor.class)
	public String postcode = "";

	@Element(required = false)
	@Convert(EmptyStringConvertor.class)
	public String lastModified = "";

	public String getAddress(String newLine)
	{
		StringBuilder address = new StringBuilder();
		address.append(houseNo);
		address.append(" ");
		checkPostcode(address, address1, newLine);
		checkPostcode(address, address2, newLine);
		checkPostcode(address, address3, newLine);
		checkPostcode(address, address4, newLine);
		return address.toString();
	}

	// Appends the address line unless it already contains the postcode
	private void checkPostcode(StringBuilder address, String adr, String newLine)
	{
		// A blank postcode turns the check off, so every line is appended. All fields must be
		// non-null, as their initial values are.
		if (!postcode.trim().equals(""))
		{
			if (!adr.trim().contains(postcode.trim()))
			{
				address.append(adr.trim());
				address.append(newLine);
			}
		}
		else
		{
			address.append(adr.trim());
			address.append(newLine);
		}
	}
}
