/*
 * Reads a suppliers XML element whose SupplierCode entries sit inline; getCodeList makes an empty
 * list on first use instead of returning null.
 */
package com.selretro.workforce.entities.req.staticcodes;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="suppliers")
public class SupplierCodeUpdateList {

	@ElementList(inline=true, required = false)
	public List<SupplierCode> updateList;
	
	public List<SupplierCode> getCodeList()
	{
		if(updateList == null)
			updateList = new ArrayList<SupplierCode>();
		
		return updateList;
	}
}
