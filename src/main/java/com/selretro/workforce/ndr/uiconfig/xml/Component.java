package com.selretro.workforce.ndr.uiconfig.xml;

import java.io.Serializable;

/**
 * Tree node kept as linked lists: child points to the first child, siblings chain through next and
 * prev, and only the first child holds parent.
 */
public class Component implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String type;
	private String text;
    private Attribute attribute; // head of attribute list
    private Component parent;   // is != null only if class is first child in a list
    private Component child;
    private Component next;
    private Component prev;
    private Object data;

    Component() {
	}

	public Component(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * Walks the attribute list for the first matching name. A stored null value also falls back to
	 * defaultValue, so a null value and a missing attribute look the same.
	 */
	public Object getAttribute(String name, Object defaultValue) {
		Attribute attribute = this.attribute; 
		Object result;
		while (true) {
	    	if (attribute == null) {
	    		result = null;
	    		break;
	    	}
	    	else if (attribute.name.equals(name)) {
	    		result = attribute.value;
	    		break;
	    	}
	    	attribute = attribute.next;
		}
		if (result != null)
			return result;
		return defaultValue;
	}

	public Object getAttribute(String name) {
		return getAttribute(name, null);
	}
	
	/**
	 * Replaces the value when the name is already present, otherwise appends a new attribute, so
	 * names stay unique and keep their insertion order.
	 */
	public void setAttribute(String name, Object value) {
		Attribute previous = this.attribute; 
		Attribute	attribute = this.attribute; 
		while (true) {
	    	if (attribute == null) {
	    		if (previous == null) {
	    			this.attribute = new Attribute(name, value);
	    		}
	    		else {
	    			previous.next = new Attribute(name, value);
	    		}
	    		break;
	    	}
	    	else if (attribute.name.equals(name)) {
	    		attribute.value = value;
	    		break;
	    	}
	    	previous = attribute;
	    	attribute = attribute.next;
		}
	}
	
	public Attribute getAttributeList() {
		return attribute;
	}
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Component getNext() {
		return next;
	}
	/**
	 * Links only forward and back between siblings. The new sibling's parent is left as it is, and
	 * getParent reaches the parent through prev.
	 */
	public void setNext(Component component) {
		next = component;
		if (component != null) {
			component.prev = this;
		}
	}

	public Component getPrev() {
		return prev;
	}
	
	public Component getChild() {
		return child;
	}

	/**
	 * Clears prev because the first child is found through parent, and getParent stops walking
	 * once prev is null.
	 */
	public void setChild(Component component) {
		child = component;
		if (component != null) {
			component.parent = this;
			component.prev = null;
		}
	}

	/**
	 * Walks back to the first sibling, since only that node holds the parent link.
	 */
	public Component getParent() {
		Component component = this;
    	while (component.prev != null) {
    		component = component.prev;
    	}
    	return component.parent;
	}
	
	/**
	 * Add component as a child of this component, linking as last in the parent's child chain
	 * @param component Component to attach
	 */
	public void add(Component component) {
		Component pChild = child;
		if (pChild != null) {
			// get last child from linked list
			while (pChild.next != null) {
				pChild = pChild.next;
			}
			pChild.next = component;	// attach as last one
			component.prev = pChild; 	// back pointer for removal
		}
		else {
			child = component;
			// Only the first child gets parent; later children reach it through prev.
			component.parent = this;
		}
	}
	
	/**
	 * Delete this component (and all its sub-components)
	 * from the component chain
	 */
	public void delete() {
		if (prev != null) {
			prev.next = next;	// remove old forward pointers
			if (next != null) {
				next.prev = prev;
			}
		}
		else if (parent != null) {
			parent.child = next;
			if (next != null) {
				next.parent = parent;
				next.prev = null;
			}
		}
	}
	
	/**
	 * Deep copy of the type, attributes and child subtree. text and data are not copied, and the
	 * copy has no parent or siblings.
	 */
	public Component copy() {
		Component result = new Component(getType());
		Attribute attribute = this.attribute; 
		while (attribute != null) {
			result.setAttribute(attribute.name, attribute.value);
			attribute = attribute.next;
		}
		Component child = this.child;
		while (child != null) {
			// add keeps the copied children in their original order.
			result.add(child.copy());
			child = child.getNext();
		}
		return result;
	}
	
	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
	
	/**
	 * Traverse the child chain of this component
	 * searching for a named component
	 * @param name component name
	 * @return Component or null if name not found
	 */
	public Component findChildByName(String name) {
		Component result = null;
		String string;
		Component child = this.child;
		while (child != null) {
    		string = (String) child.getAttribute("name");
    		if (string != null && string.equals(name)) {
    			result = child;
    			break;
    		}
			child = child.getNext();
		}
		return result;
	}
	/**
	 * Traverse the entire descendent component tree
	 * of this component, searching for a named component
	 * @param name component name
	 * @return Component or null if name not found
	 */
	public Component findDescByName(String name) {
		// Depth-first search: each child's own subtree is searched before its next sibling, so the
		// first match in document order wins.
		Component result = null;
		Component child = this.child;
    	String string;
		while (child != null) {
    		string = (String) child.getAttribute("name");
    		if (string != null && string.equals(name)) {
    			result = child;
    			break;
    		}
    		result = child.findDescByName(name);
			if (result != null)
    			break;
    		child = child.getNext();
		}
    	return result;
	}

	/**
	 * Traverse the child chain of this component
	 * searching for a component of the given type
	 * @param type component type
	 * @return component - or null if not found
	 */
	public Component findChildByType(String type) {
		Component result = null;
		Component child = this.child;
		while (child != null) {
    		if (child.getType().equals(type)) {
    			result = child;
    			break;
    		}
			child = child.getNext();
		}
		return result;
	}
	
	/**
	 * Traverse the child chain of this component to the first
	 * component of the given type whose fieldname is fieldName
	 * @param type component type
	 * @param fieldName
	 * @return component - or null if not found
	 */
	public Component findByTypeAndFieldName(String type, String fieldName) {
		Component result = null;
		Component child = this.child;
		String string;
		while (child != null) {
    		if (child.getType().equals(type)) {
    			string = (String) child.getAttribute("fieldname");
        		if (string != null && string.equals(fieldName)) {
        			result = child;
        			break;
        		}
    		}
			child = child.getNext();
		}
		return result;
	}
	
	public String toString() {
		return toString("");
	}
	
	/**
	 * Recursive dump: children are indented two more spaces and siblings keep the same padding, so
	 * the whole sibling chain after this node is printed as well.
	 */
	private String toString(String padding) {
		StringBuffer result = new StringBuffer(padding);
		
		result.append("Component[type=" + type);
		
		Attribute attribute = this.attribute; 
		while (attribute != null) {
			result.append("," + attribute.name + "=" + attribute.value);
			attribute = attribute.next;
		}
		result.append("]" + text  + "\n");
		
		Component child = this.child;
		if (child != null) {
			result.append(child.toString(padding + "  "));
		}
		Component next = this.next;
		if (next != null) {
			result.append(next.toString(padding));
		}
		return result.toString();
	}

}
