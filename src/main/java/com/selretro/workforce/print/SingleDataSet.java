/*
 * Pairs a data name, read from the component's dataName attribute, with a mutable map of column
 * names to values.
 */
package com.selretro.workforce.print;

import com.selretro.workforce.form.Component;

import java.util.HashMap;
import java.util.Map;

public class SingleDataSet {
    String dataName;
    Map<String, String> data = new HashMap<>();
    SingleDataSet(Component c){
        dataName = (String) c.getAttribute("dataName");
    }
}
