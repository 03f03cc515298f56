/*
 * Supplies cached Helvetica fonts built from a column's font size and style strings, keeping one
 * Font instance per size and style pair.
 */
package com.selretro.workforce.print;

import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;

import java.util.HashMap;

public class FontSelector {
	private static HashMap<String,Font> fontMap = new HashMap<String,Font>();
	
	private FontSelector() {
	}
	static Font getFont(ColumnDef colDef) {
		return getFont(colDef.fontSize, colDef.fontStyle);
	}
	static Font getFont(String fontSize, String fontStyle) {
		String key = fontSize + fontStyle;
		if(!fontMap.containsKey(key)) {
			// Any style other than bolditalic, bold or italic falls back to normal; the size must
			// be an integer string.
			int theStyle = Font.NORMAL;
			if(fontStyle.equals("bolditalic"))
				theStyle = Font.BOLDITALIC;
			else if(fontStyle.equals("bold"))
				theStyle = Font.BOLD;
			else if(fontStyle.equals("italic"))
				theStyle = Font.ITALIC;
			Font font = FontFactory.getFont(FontFactory.HELVETICA, Integer.parseInt(fontSize), theStyle);
			fontMap.put(key, font);
		}
		return fontMap.get(key);
	}


}
