/*
 * Renders the footer section. The footer tag names a dataset, and that dataset's first row is
 * loaded into a SingleDataSet. Each table child of the footer is then built by the print parser
 * against that row and added straight to the document.
 */
package com.selretro.workforce.print;

import com.selretro.workforce.form.Component;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfPTable;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Footer {
	private Footer() {}

	static void parse(PrintParser printParser, Component footerTag) throws DocumentException, IOException {
		// Create the map to store the data
		SingleDataSet single = new SingleDataSet(footerTag);
		loadSingleDataSet(printParser, single);
		PdfPTable theTable = null;
		Component cTag = footerTag.getChild();
		while (cTag != null) {
			if (cTag.getType().equals("table")) {
				theTable = printParser.buildTable(null, cTag, single);
				printParser.mDocument.add(theTable);
			}
			cTag = cTag.getNext();
		}
	}

	private static void loadSingleDataSet(PrintParser printParser, SingleDataSet single) {
		Component cTag = printParser.mData.getChild();
		while (cTag != null) {
			if (cTag.getType().equals("dataset")) {
				String name = (String) cTag.getAttribute("name");
				// When several datasets share the name, the last one loaded wins.
				if (name.equals(single.dataName)) {
					// get data for this dataset and load it into data
					HashMap<Integer, String> columnList = printParser.columnNamesFromData(cTag);
					List<Map<String, String> > fullList = printParser.getRows(columnList, cTag);
					// The matching dataset needs at least one row, since get(0) on an empty list
					// throws.
					Map<String,String> map1 = fullList.get(0);
					single.data = map1;
				}
			}
			cTag = cTag.getNext();
		}
	}

}
