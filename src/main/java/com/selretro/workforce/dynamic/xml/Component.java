package com.selretro.workforce.dynamic.xml;

import java.io.Serializable;

/**
 * A component in a UI tree.  Each component is either a leaf (sub-class of a
 * potential leaf), or is a container.  If it is a leaf, the attributes specify
 * data content otherwise they are layout and/or library specific parameters.
 * <p>
 */
public class Component implements Serializable {

	private static final long serialVersionUID = 1L;
	private String type;
	
	private Attribute attribute;
	
	private String text;
	
	private Component next;
	private Component prev;
	private Component parent;
	private Component child;

	///Use temporarily to link components up.
	private Object data;

	Component() {
	}
	
	public Component(String type) {
		super();
		this.type = type;
	}

	/**
	 * Get the type.
	 * @return The type of this component.
	 */
	public String getType() {
		return type;
	}
	

	/**
	 * Gets the attribute.
	 * @param name the name of the attribute.
	 * @param defaultValue the value returned if the attribute is missing or null.
	 * @return the attribute value or defaultValue if it doesn't exist.
	 */
	public Object getAttribute(String name, Object defaultValue) {
		Attribute attr = attribute;
		Object value = null;
		while (attr != null) {
			if (attr.name.equals(name)) {
				value = attr.value;
				break;
			}
			attr = attr.next;
		}
		
		if (value == null)
			value = defaultValue;
		return value;	
	}
	
	public Object getAttribute(String name) {
		return getAttribute(name, null);	
	}

	/**
	 * Sets an attribute.
	 * @param name The name of the attribute.
	 * @param value The value of the attribute.
	 */
	public void setAttribute(String name, Object value) {
		Attribute attr = attribute;
		if (attr == null) {
			attribute = new Attribute(name,value);
			return;
		}
		while (attr != null) {
			if (attr.name.equals(name)) {
				attr.value = value;
				return;
			}
			if (attr.next == null) { //Don't exit before the last link created
				attr.next = new Attribute(name,value);
				break;
			}
			attr = attr.next;
		}
	}

	/**
	 * Gets the attribute list.
	 * @return The attribute list.
	 */
	public Attribute getAttributeList() {
		return attribute;
	}
	
	/**
	 * Gets the optional text.
	 * @return the text
	 */
	public String getText() {
		return text;
	}
	
	/**
	 * Sets the text.
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}
	
	/**
	 * Sets the next sibling.
	 * @param next The next sibling.
	 */
	public void setNext(Component next) {
		this.next = next;
		if (next  != null)
			next.prev = this;
	}
	
	/**
	 * Gets the next sibling.
	 * @return The next sibling.
	 */
	public Component getNext() {
		return next;
	}

	/**
	 * Gets the previous sibling.
	 * @return The previous sibling.
	 */
	public Component getPrev() {
		return prev;
	}

	/**
	 * Gets the first child of the list.
	 * @return the child
	 */
	public Component getChild() {
		return child;
	}
	/**
	 * Sets the first child in the list.
	 * @param child the child to set
	 */
	public void setChild(Component child) {
		this.child = child;
		if (child != null) {
			child.parent = this;
			child.prev = null;
		}
	}

	/**
	 * Gets the parent or null if this is the root.
	 * @return The parent or null.
	 */
	public Component getParent() {
		Component c = this;
		Component prev;
		while ((prev = c.prev) != null)
			c = prev;  //Find the first sibling
		return c.parent; //Which may be null, which is OK
	}
	
	/**
	 * Adds a new child.
	 * @param cptr
	 */
	public void add(Component cptr) {
		Component last = child;
		if (last != null) {
			while (last.next != null)
				last = last.next;
			last.next = cptr;
			cptr.prev = last;
		}
		else {
			child = cptr;
			cptr.parent = this;
		} 
	}

	public void delete() {
		if (prev != null) {
			prev.next = next;
			if (next != null) {
					next.prev = prev;
			}
		} else if (parent != null) {
			parent.child = next;
			if (next != null) {
				next.parent = parent;
				next.prev = null;
			}
		}
	}	
	
	/**
	 * Make a copy.
	 * @return A copy of this component.
	 */
	public Component copy() {
		Component copy = new Component(getType());
		
		Attribute attr = attribute;
		while (attr != null) {
			copy.setAttribute(attr.name, attr.value);
			attr = attr.next;
		}
		
		Component kid = child;
		while (kid != null) {
			Component kidCopy = kid.copy();
			copy.add(kidCopy);
			kid = kid.getNext();
		}
		return copy;
	}

	/**
	 * Gets temp data associated with this.
	 * @return the data
	 */
	public Object getData() {
		return data;
	}
	
	/**
	 * Sets temp data associated with this.
	 * @param data the data to set
	 */
	public void setData(Object data) {
		this.data = data;
	}
	
	/**
	 * A utility
	 * @param fieldName
	 * @return
	 */
	public Component findChildByName(String fieldName) {
		Component kid = child;
		Component foundComp = null;
		while (kid != null) {
			String compName = (String)kid.getAttribute("name");
			if (compName != null && compName.equals(fieldName)) {
				foundComp = kid;
				break;
			}
			kid = kid.getNext();
		}
		return foundComp;
	}
	
	
	/**
	 * Utility which looks for a component by its name in the descendents of
	 * this component.
	 * @param fieldName
	 * @return A found component or null.
	 */
	public Component findDescByName(String fieldName) {
		Component kid = child;
		Component foundComp = null;
		while (kid != null) {
			String compName = (String)kid.getAttribute("name");
			if (compName != null && compName.equals(fieldName)) {
				foundComp = kid;
			}
			else {
				foundComp = kid.findDescByName(fieldName);
			} 
			if (foundComp != null)
				break;
			kid = kid.getNext();
		}
		return foundComp;
	}

	/** A utility */
	public Component findChildByType(String type) {
		Component kid = child;
		Component foundComp = null;
		while (kid != null) {
			String compType = kid.getType(); 
			if (compType.equals(type)) {
				foundComp = kid;
				break;
			}
			kid = kid.getNext();
		}
		return foundComp;
	}
		
	/**
	 * A utility
	 * @param type
	 * @return
	 */
	public Component findByTypeAndFieldName(String type, String fieldName) {
		Component kid = child;
		while (kid != null) {
			String compType = kid.getType();
			if (compType.equals(type)) {
				String compFieldName = (String) kid.getAttribute("fieldname");
				if (compFieldName != null && compFieldName.equals(fieldName)) {
					return kid;
				}
			}
			kid = kid.getNext();
		}
		return null;
	}
	
	public String toString() {
		return toString("");
	}
	
	private String toString(String indent) {
		StringBuffer out = new StringBuffer(indent);
		
		out.append("Component[" + "type=" + type); 
		Attribute attr = attribute;
		while (attr != null) {
			out.append("," + attr.name + "=" + attr.value);
			attr = attr.next;
		}
		
		out.append("]" + text + "\n");
		if (child != null) {
			out.append(child.toString(indent+"  "));
		}
		if (next != null)
			out.append(next.toString(indent));
		return out.toString();
	}
}
