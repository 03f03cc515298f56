/*
 * Collects rows of string-keyed data for one printed table, with layout options read from the
 * table component, and turns them into an iText PdfPTable. setDefaultList must run before
 * buildTable or completeRow, since both read the default column list. buildTable creates the table
 * that addCell and addEmptyCell append to. With splitTable on, the columns are divided at
 * numColumns1: the first part stays here and the rest go to a second DataSet passed in by the
 * caller.
 */
package com.selretro.workforce.print;

import com.selretro.workforce.form.Component;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSet {
	List<String> dataNameList = new ArrayList<String>();
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	List<List<ColumnDef> > colList = new ArrayList<List<ColumnDef> >();
	private List<ColumnDef> defaultList = null;
	PdfPTable table;
	PdfPTable titles;
	List<Integer> removeList = new ArrayList<Integer>();
	boolean splitTable = false;
	private int tableWidth = 100;
	List<Integer> dataChangesAt = new ArrayList<Integer>();
	boolean fixedNumberOfRows;
	int pageThrowAt;
	float spaceAfter;
	int offset;
	int numColumns1;
	int numColumns2;

	DataSet(Component table) {
		String fixedNumberOfRows = (String)table.getAttribute("fixedNumberOfRows");
		this.fixedNumberOfRows = fixedNumberOfRows!=null?Boolean.valueOf(fixedNumberOfRows):false;
		String pageThrowAt = (String)table.getAttribute("pageThrowAt");
		// pageThrowAt defaults to 10 rows per page; padding, spacing, offset and splitting are off
		// by default.
		this.pageThrowAt = pageThrowAt!=null?Integer.valueOf(pageThrowAt):10;
		String spaceAfter = (String)table.getAttribute("spaceAfter");
		this.spaceAfter = spaceAfter!=null?Float.valueOf(spaceAfter):0;
		String offset = (String)table.getAttribute("offset");
		this.offset = offset!=null?Integer.valueOf(offset):0;
		String splitTable = (String)table.getAttribute("splitTable");
		this.splitTable = splitTable!=null?Boolean.valueOf(splitTable):false;
		if(this.splitTable) {
			// A split table must give both numColumns1 and numColumns2, or Integer.valueOf throws
			// NumberFormatException.
			numColumns1 = Integer.valueOf((String)table.getAttribute("numColumns1"));
			numColumns2 = Integer.valueOf((String)table.getAttribute("numColumns2"));
		} else {
			numColumns1 = 0;
			numColumns2 = 0;
		}
		String tableWidth = (String)table.getAttribute("tableWidth");
		this.tableWidth = tableWidth!=null?Integer.valueOf(tableWidth):100;
	}

	int getSize() {
		return data.size();
	}

	void buildTable() {
		List<Float> floatList = new ArrayList<Float>();
		List<ColumnDef> colSet = defaultList;
		for (int i = 0; i < colSet.size(); i++) {
			ColumnDef column = colSet.get(i);
			if (splitTable) {
				// When split, only the first numColumns1 widths are used: for five columns with
				// numColumns1 = 3 the table gets the widths of columns 0 to 2.
				if (i < numColumns1) {
					floatList.add(column.width);
				}
			} else {
				floatList.add(column.width);
			}
		}
		float[] widths = new float[floatList.size()];
		for (int i = 0; i < floatList.size(); i++) {
			widths[i] = floatList.get(i);
		}
		table = new PdfPTable(widths);
		// tableWidth is a percentage of the available width, 100 by default.
		table.setWidthPercentage(tableWidth);
		table.setSpacingAfter(spaceAfter);
	}

	void addCell(PdfPCell cell) {
		table.addCell(cell);
	}

	void addEmptyCell(ColumnDef colDef) {
		PdfPCell cell = new PdfPCell(new Paragraph(" ",
				FontSelector.getFont(colDef)));
		// Borderless columns stay borderless in padding rows too.
		if (!colDef.border)
			cell.setBorder(0);
		table.addCell(cell);
	}

	void completeRow(DataSet dataSet2) {
		List<ColumnDef> defaultList = this.defaultList;
		// Pads one row, skipping columns before offset. With offset 0, five columns and
		// numColumns1 = 3, three empty cells go here and two to dataSet2, which may be null when
		// the table is not split.
		for (int i = offset; i < defaultList.size(); i++) {
			ColumnDef colDef = defaultList.get(i);
			if (!splitTable) {
				addEmptyCell(colDef);
			} else {
				if (i < numColumns1) {
					addEmptyCell(colDef);
				} else {
					dataSet2.addEmptyCell(colDef);
				}
			}
		}
	}

	Map<String, String> getDataForRow(int rowNum) {
		return data.get(rowNum);
	}

	String getData(int i, String key) {
		Map<String,String> map = data.get(i);
		if(map.containsKey(key))
			return map.get(key);
		return key;
	}
	void addList(List<Map<String, String>> data) {
		// Records the index where each added list starts: adding lists of 4 and then 3 rows gives
		// dataChangesAt [0, 4] and 7 rows in all.
		dataChangesAt.add(this.data.size());
		this.data.addAll(data);
	}

	void addColumnList(List<List<ColumnDef>> colList) {
		this.colList.addAll(colList);
	}

	void setDefaultList(List<ColumnDef> columnDefs) {
		defaultList = columnDefs;
	}

}
