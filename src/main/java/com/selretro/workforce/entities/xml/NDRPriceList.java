/*
 * XML price list identified by a code and company number, holding NDRPrice entries as inline
 * elements.
 */
package com.selretro.workforce.entities.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "NDRPriceList", strict = false)
public class NDRPriceList
{
	@Element(name = "code", required = true)
	public String code;

	@Element(name = "companyNo", required = true)
	public int companyNo;

	@ElementList(required = false, inline = true)
	public List<NDRPrice> updateList;

	/**
	 * updateList is null when the XML has no entries. This getter replaces it with an empty list,
	 * so callers never get null.
	 */
	public List<NDRPrice> getCodeList()
	{
		if (updateList == null)
			updateList = new ArrayList<NDRPrice>();
		return updateList;
	}
}
