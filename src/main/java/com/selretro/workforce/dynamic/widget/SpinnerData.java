/*
 * Serializable pick-list entry with a code and an optional description; its display text prefers
 * the description.
 */
package com.selretro.workforce.dynamic.widget;

import java.io.Serializable;

class SpinnerData implements Serializable{
    private static final long serialVersionUID = 1L;
    String code;
    String desc;
    
    public String toString(){
    	return (desc != null) ? desc : code;
    }
}
