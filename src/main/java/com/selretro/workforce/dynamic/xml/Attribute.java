/*
 * Node of a singly linked name/value list; Component chains these through next to hold its
 * attributes.
 */
package com.selretro.workforce.dynamic.xml;

import java.io.Serializable;

public class Attribute implements Serializable {

	private static final long serialVersionUID = 1L;
	public String name;
	public Object value;
	public Attribute next;

	Attribute(String name, Object value) {
		super();
		this.name = name;
		this.value = value;
	}
}
