/*
 * Groups the DataSets printed together in one block, so sizes, table building, document output and
 * page padding apply to all of them in list order. The first dataset's settings decide page length
 * and whether padding happens.
 */
package com.selretro.workforce.print;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;

import java.util.ArrayList;
import java.util.List;

public class MultiDataSet {
	List<DataSet> multi = new ArrayList<DataSet>();

	int getMaxSize() {
		int maxSize = 0;
		for (DataSet dataSet : multi) {
			int size = dataSet.getSize();
			if (size > maxSize)
				maxSize = size;
		}
		return maxSize;
	}

	void add(DataSet table) {
		multi.add(table);
	}

	void buildTables() {
		for (DataSet table : multi) {
			table.buildTable();
		}
	}

	void addTitleAndData(Document mDocument) throws DocumentException {
		for (DataSet table : multi) {
			if (table.titles != null)
				mDocument.add(table.titles);
			mDocument.add(table.table);
		}
	}

	int pageThrowAt() {
		int pta = 0;
		for (DataSet table : multi) {
			// Returns the first dataset's pageThrowAt, or 0 when the list is empty.
			pta = table.pageThrowAt;
			break;
		}
		return pta;
	}

	private DataSet getFirstDataSet() {
		DataSet firstDataSet = null;
		for (DataSet table : multi) {
			firstDataSet = table;
			break;
		}
		return firstDataSet;
	}

	void completePage(int i) {
		DataSet t = getFirstDataSet();
		if (!t.fixedNumberOfRows)
			return;
		// Complete table with empty rows
		while (++i < t.pageThrowAt) {
			for (int j=0;j<multi.size();j++) {
				DataSet dataSet = multi.get(j);
				if(dataSet.getSize()==0) {
					dataSet.buildTable();
				}
				DataSet dataSet2 = null;
				if(dataSet.splitTable) {
					// A split dataset must be followed in the list by the dataset that takes its
					// right-hand columns.
					dataSet2 = multi.get(j+1);
					if(dataSet2.getSize()==0) {
						dataSet2.buildTable();
					}
				}
				dataSet.completeRow(dataSet2);
			}
		}
	}

}
