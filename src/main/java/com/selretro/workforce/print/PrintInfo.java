/*
 * Holds report-level settings from the print tag and the map of global variables that expressions
 * read and change. The built-ins are |RecordCount| at 0, |PageCount| at 1, |Version| and a
 * |DateTime| stamp. Field entries under globalFields tags are added afterwards, overwriting any
 * built-in of the same name. Counters are stored as decimal strings and parsed on each increment.
 */
package com.selretro.workforce.print;

import com.selretro.workforce.form.Component;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PrintInfo {
	String name;
	String title;
	Map<String,String> globalVariables = new HashMap<String,String>();
	byte[] logo;
	String orientation;

	PrintInfo(Component printTag) {
		name = (String)printTag.getAttribute("name");
		title = (String)printTag.getAttribute("title");
		String orientation = (String)printTag.getAttribute("orientation");
		this.orientation = orientation!=null?orientation:"portrait";
		globalVariables.put("|RecordCount|", "0");
		globalVariables.put("|PageCount|", "1");
		globalVariables.put("|Version|", (String)printTag.getAttribute("version"));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// The stamp is fixed when this object is constructed.
		globalVariables.put("|DateTime|", sdf.format(new Date()));

		Component globalFieldsTag = printTag.getChild();
		while(globalFieldsTag!=null) {
			if (globalFieldsTag.getType().equals("globalFields")) {
				Component fieldTag = globalFieldsTag.getChild();
				loadFields(fieldTag);
			}
			globalFieldsTag = globalFieldsTag.getNext();
		}

	}

	private void loadFields(Component fieldTag) {
		while(fieldTag!=null) {
			if (fieldTag.getType().equals("field")) {
				String name = (String)fieldTag.getAttribute("name");
				String defaultValue = (String)fieldTag.getAttribute("defaultValue");
				// A field without defaultValue is stored as null.
				globalVariables.put(name, defaultValue);
			}
			fieldTag = fieldTag.getNext();
		}
	}

	String getGlobalVariable(String key) {
		// A missing key returns the key itself, which Evaluator uses to detect an undefined
		// global.
		return globalVariables.containsKey(key) ? globalVariables.get(key) : key;
	}
	
	void incrementPage() {
		// Throws NumberFormatException if |PageCount| has been overwritten with non-numeric text.
		int val = Integer.parseInt(globalVariables.get("|PageCount|"));
		val++;
		globalVariables.put("|PageCount|", String.valueOf(val));
	}

	void incrementRecord() {
		int val = Integer.parseInt(globalVariables.get("|RecordCount|"));
		val++;
		globalVariables.put("|RecordCount|", String.valueOf(val));
	}
	
	int currentRecord() {
		return Integer.parseInt(globalVariables.get("|RecordCount|"));
	}

	void resetRecordCount() {
		globalVariables.put("|RecordCount|", "0");		
	}

}
