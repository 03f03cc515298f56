/*
 * Holds one named attribute value plus a link to the next, forming a singly linked attribute list.
 */
package com.selretro.workforce.ndr.uiconfig.xml;

import java.io.Serializable;

public class Attribute implements Serializable {

	private static final long serialVersionUID = 1L;
	
	Attribute(String name, Object value) {
		this.name = name;
		this.value = value;
	}
	public String name;
	public Object value;
	public Attribute next;
	
}
