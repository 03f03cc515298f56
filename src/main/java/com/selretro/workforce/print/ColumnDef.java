/*
 * Holds one column's print settings, read from a column component's string attributes with
 * defaults filled in. A template is built once per column, and per-row copies made with the copy
 * constructor receive the evaluated cell text, so the template keeps its empty text.
 */
package com.selretro.workforce.print;

import com.selretro.workforce.form.Component;

public class ColumnDef {
	String name;
	String text="";
	float width;
	boolean isImage;
	float scale;
	boolean border;
	int colSpan;
	String hAlign;
	String vAlign;
	String fontSize;
	String fontStyle;
	String updateGlobal;

	ColumnDef(Component column) {
		name = (String)column.getAttribute("name");
		// Width has no default, so every column component must carry a width attribute that parses
		// as a float.
		width = Float.valueOf((String)column.getAttribute("width"));
		String isImage = (String)column.getAttribute("isImage");
		// Defaults when an attribute is absent: no image, scale 100, border on, colSpan 1, left
		// and middle alignment, font size "6", style "normal" and no updateGlobal expression.
		this.isImage = isImage!=null?Boolean.valueOf(isImage):false;
		String scale = (String)column.getAttribute("scale");
		this.scale = scale!=null?Integer.parseInt(scale):100;
		String border = (String)column.getAttribute("border");
		this.border = border!=null?Boolean.valueOf(border):true;
		String colSpan = (String)column.getAttribute("colSpan");
		this.colSpan = colSpan!=null?Integer.valueOf(colSpan):1;
		String align = (String)column.getAttribute("hAlign");
		this.hAlign = align!=null?align:"left";
		align = (String)column.getAttribute("vAlign");
		this.vAlign = align!=null?align:"middle";
		String fontSize = (String)column.getAttribute("fontSize");
		this.fontSize = fontSize!=null?fontSize:"6";
		String fontStyle = (String)column.getAttribute("fontStyle");
		this.fontStyle = fontStyle!=null?fontStyle:"normal";
		String updateGlobal = (String)column.getAttribute("updateGlobal");
		this.updateGlobal = updateGlobal!=null?updateGlobal:"";
	}

	ColumnDef(ColumnDef that) {
		this.name = that.name;
		this.width = that.width;
		this.fontSize = that.fontSize;
		this.fontStyle = that.fontStyle;
		this.border = that.border;
		this.colSpan = that.colSpan;
		this.hAlign = that.hAlign;
		this.vAlign = that.vAlign;
		this.text = that.text;
		this.isImage = that.isImage;
		this.scale = that.scale;
		this.updateGlobal = that.updateGlobal;
	}

	void updateGlobalIfLinked(Evaluator evaluator) {
		if(updateGlobal.equals(""))
			return;
		// The returned value is discarded; the call matters only for globals that functions such
		// as incrementInt change. The evaluator must already hold row data, or evaluate throws.
		evaluator.evaluate(updateGlobal); // will update global
	}

}
