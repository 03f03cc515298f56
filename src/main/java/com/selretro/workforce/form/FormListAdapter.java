package com.selretro.workforce.form;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter mapping a list of rows onto views for the form view screen.
 *
 */
public class FormListAdapter extends BaseAdapter {

	private Context mContext;
	private List<ListData> mColNames; // column names to be displayed
	/**
	 * Each Object[] is one row, drawn in the columns described by mColNames.
	 */
	protected List<Object[]> list;

	public FormListAdapter(Context context,
			List<Object[]> list, List<ListData> colNames) {
		
		super();
		mContext = context;
		mColNames = colNames;
		this.list = list;
		
	}
	
	public void setData(List<Object[]> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	/**
	 * @return the number of items in the list
	 */
	public int getCount() {
		return list.size();
	}
	
	public int getColumnCount() {
		return mColNames.size();
	}

	public Object getItem(int index) {
		return list.get(index);
	}

	public long getItemId(int position) {
		// Ids are positions, so they are not stable when setData replaces the list.
		return position;
	}

	/*
	 *  This method called for each row in the list
	 */
	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Object[] row =  list.get(position);

		if (convertView == null) {
        	// Recycled views are reused by giving them the new row; this assumes every convertView
        	// is a CustomAdapterView.
        	convertView = new CustomAdapterView(mContext,mColNames,row);
        } else {
        	((CustomAdapterView) convertView).setData(row,parent);
        }

		return convertView;
	}
}
