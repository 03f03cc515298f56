/*
 * Holds a filtered view of a dataset: the column definitions found under a component, plus a
 * select expression. filter first drops rows whose select expression does not evaluate to "true".
 * It then turns each remaining row into copied column definitions whose text is that row's
 * evaluated column name, counting each row in the record counter.
 */
package com.selretro.workforce.print;

import com.selretro.workforce.form.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterDataSet {
	String name;
	String dataset;
	String select;
	List<Map<String, String> > rows = new ArrayList<Map<String, String> >();
	List<ColumnDef> colList = new ArrayList<ColumnDef>();
	List<List<ColumnDef> > theRows = new ArrayList<List<ColumnDef> >();

	FilterDataSet(Component component) {
		name = (String)component.getAttribute("name");
		dataset = (String)component.getAttribute("dataset");
		String select = (String)component.getAttribute("select");
		this.select = select!=null?select:"";
		Component child = component.getChild();
		while(child!=null) {
			if(child.getType().equals("column")) {
				ColumnDef cd = new ColumnDef(child);
				colList.add(cd);
			}
			child = child.getNext();
		}
	}

	void filter(PrintInfo printInfo) {
		if(!select.equals("")) {
			List<Map<String, String>> toBeRemoved = new ArrayList<Map<String, String>>();
			Evaluator evaluator = new Evaluator(printInfo);
			for (Map<String, String> row : rows) {
				evaluator.setData(row);
				String res = evaluator.evaluate(select);
				// Any result other than "true" in any letter case, including null from eq, removes
				// the row; an empty select keeps every row.
				if(!"true".equalsIgnoreCase(res))
					toBeRemoved.add(row);
			}
			rows.removeAll(toBeRemoved);
		}
		Evaluator evaluator = new Evaluator(printInfo);
		for (Map<String, String> row : rows) {
			evaluator.setData(row);
			List<ColumnDef> theRow = new ArrayList<ColumnDef>();
			// The counter is bumped before the columns are evaluated, so ^|RecordCount|^ in a
			// column shows this row's 1-based number when counting started from 0.
			printInfo.incrementRecord();
			for(int i=0;i<colList.size();i++) {
				ColumnDef colDef = colList.get(i);
				ColumnDef colDefCopy = new ColumnDef(colDef);
				String text = evaluator.evaluate(colDefCopy.name);
				colDefCopy.text = text;
				colDefCopy.updateGlobalIfLinked(evaluator);
				theRow.add(colDefCopy);
	        }
			this.theRows.add(theRow);
		}
	}

}
