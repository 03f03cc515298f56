/*
 * Callbacks receiving a CachedDataSet when its data, current row or cursor changes.
 */
package com.selretro.workforce.form;

public interface DataSetListener {

	public void dataSetChanged(CachedDataSet dataSet);
	public void rowChanged(CachedDataSet dataSet);
	public void cursorMoved(CachedDataSet dataSet);
	
}
