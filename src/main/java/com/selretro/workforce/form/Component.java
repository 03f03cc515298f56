/*
 * Represents a serializable tree of typed nodes, each with text, an opaque data value and an
 * ordered list of named attributes. Children form a doubly linked sibling chain hanging from
 * child, only the first child stores parent, and getParent walks back along prev to reach it. The
 * find methods search by the name attribute or by type, and copy rebuilds a subtree.
 */
package com.selretro.workforce.form;

import java.io.Serializable;

public class Component implements Serializable {
	private static final long serialVersionUID = 1L;
	private Component parent;
	private Component prev;
	private Component next;
	private Component child;
	private Attribute attribute;
	private String text;
	private String type;
	private Object data;
	/**
	 * Attributes form a singly linked list; as an inner class each one also carries its enclosing
	 * Component when serialized.
	 */
	public class Attribute implements Serializable {
		Attribute(String n, Object v) {
			name = n;
			value = v;
		}
		public String name;
		public Object value;
		public Attribute next;
	}

	public Component(String t) {
		type = t;
	}
	
	public String getType() {
		return type;
	}
	
	public Object getAttribute(String name) {
		Attribute attr = attribute;
	
		while (attr != null) {
			if (attr.name.equals(name)) {
				return attr.value;
			}
			attr = attr.next;
		}
		return null;
	}
	
	/**
	 * An existing name has its value replaced in place, otherwise the attribute is appended at the
	 * tail, so order is that of first insertion.
	 */
	public void setAttribute(String name, Object value) {
		Attribute attr = attribute;
		Attribute t;
		
		if (attr == null) {
			attribute = new Attribute(name, value);
			return;
		}
		
		while (attr != null) {
			if (attr.name.equals(name)) {
				attr.value = value;
				return;
			}
			if (attr.next == null) {
				t = new Attribute(name, value);
				attr.next = t;
				return;
			}
			attr = attr.next;
		}
	}
	
	public Attribute getAttributeList() {
		return attribute;
	}

	public String getText() {
		return text;
	}

	public void setText(String s) {
		text = s;
	}
	
	public Component getNext() {
		return next;
	}
	
	public void setNext(Component t) {
		next = t;
		if (next != null)
			next.prev = this;
	}

	public Component getPrev() {
		return prev;
	}

	public Component getChild() {
		return child;
	}
	
	public void setChild(Component t) {
		child = t;
		if (child != null) {
			child.parent = this;
			child.prev = null;
		}
	}
	
	public Component getParent() {
		Component c = this;
		
		while (c.prev != null) {
			c = c.prev;
		}
		return c.parent;
	}
	
	public void add(Component t) {
		Component c = child;
		
		if (c != null) {
			while (c.next != null) {
				c = c.next; 
			}
			// Appended siblings get only prev, since getParent reaches the parent through the
			// first child.
			c.next = t;
			t.prev = c;
			return;
		}
		child = t;
		t.parent = this;
		return;
	}
	
	/**
	 * If this was the first child, the next sibling takes over the parent link; this node's own
	 * links are left unchanged.
	 */
	public void delete() {
		if (prev != null) {
			prev.next = next;
			if (next != null) {
				next.prev = prev;
			}
			return;
		}
		if (parent != null) {
			parent.child = next;
			if (next != null) {
				next.parent = parent;
				next.prev = null;
			}
		} 
	}
	
	/**
	 * Copies type, attributes and children deeply, but attribute values are shared references and
	 * text and data are not copied.
	 */
	public Component copy() {
		Component t = new Component(getType());
		
		Attribute a = attribute;
		
		while (a != null) {
			t.setAttribute(a.name, a.value);
			a = a.next;
		}
		Component c = child;
		
		while (c != null) {
			Component comp = c.copy();
			t.add(comp);
			c = c.getNext();
		}
		return t;
	}
	
	public Object getData()
	{
		return data;
	}

	public void setData(Object value)
	{
		data = value;
	}

	public Component findChildByName(String name) {
		for (Component c = child; c != null; c = c.getNext()) {
			String value = (String) c.getAttribute("name");
			if (value != null && value.equals(name))
				return c;
		}
		return null;
	}

	/**
	 * Depth-first: each child is checked before its own descendants, and the first match in that
	 * order wins.
	 */
	public Component findDescByName(String name) {
		for (Component c = child; c != null; c = c.getNext()) {
			Component d;
			String value = (String) c.getAttribute("name");
			if (value != null && value.equals(name)) {
				d = c;
			} else {
				d = c.findDescByName(name);
			}
			if (d != null)
				return d;
		}
		return null;
	}

	public Component findChildByType(String name) {
		for (Component c = child; c != null; c = c.getNext()) {
			if (c.getType().equals(name))
				return c;
		}
		return null;
	}

	@Override
	public String toString() {
		return toString("");
	}

	/**
	 * Prints this node, then its children indented two more spaces, then its following siblings at
	 * the same indent; unset text prints as null.
	 */
	private String toString(String ind) {
		StringBuffer buffer = new StringBuffer(ind);
		Attribute attr = attribute;
		buffer.append("Component[type=" + type);
		while (attr != null) {
			buffer.append("," + attr.name + "=" + attr.value);
			attr = attr.next;
		}
		buffer.append("]" + text + "\n");
		if (child != null)
			buffer.append(child.toString(ind + "  "));
		if (next != null)
			buffer.append(next.toString(ind));
		return buffer.toString();
	}
}
