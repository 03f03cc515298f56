/*
 * Feeds the form list and filters it by title. theList holds the rows on screen. originalList is a
 * snapshot that performFiltering takes from theList the first time it runs after each
 * setSearchArrayList call, and every filter after that works from this snapshot. publishResults
 * swaps in the matching rows and calls Searchable.setTheTitle so the activity's count stays in
 * step.
 */
package com.selretro.workforce.job.form;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.selretro.workforce.R;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCode;

import java.util.ArrayList;
import java.util.List;

public class FormSelectionAdapter extends BaseAdapter implements Filterable {
	private StdActivity mContext;
	private Searchable mSearchable;
	protected List<FormDetailCode> originalList;
	protected List<FormDetailCode> theList;
	private LayoutInflater mInflater;

	public FormSelectionAdapter (StdActivity context, Searchable searchable) {
		mContext = context;
		mSearchable = searchable;
		theList = new ArrayList<FormDetailCode>();
		mInflater = LayoutInflater.from(mContext);
	}
	
	public void setSearchArrayList(List<FormDetailCode> list) {
		// Stores the caller's list itself, not a copy, and clears originalList so the next filter
		// takes a fresh snapshot.
		theList = list;
		originalList = null;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// Counts only the rows currently shown, which after filtering are the matches.
		return theList.size();
	}

	@Override
	public Object getItem(int position) {
		return theList.get(position);
	}

	private Filter mFilter;

	@Override
	public Filter getFilter() {
		// One Filter is built lazily and reused for every search.
		if (mFilter != null) return mFilter;
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				theList = (List<FormDetailCode>) results.values;
				// A null result becomes an empty list so getCount and getView keep working.
				if (theList == null) {
					theList = new ArrayList<FormDetailCode>();
				}
				notifyDataSetChanged();
				// The title is refreshed after the rows change, so it counts the filtered rows.
				mSearchable.setTheTitle();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				ArrayList<FormDetailCode> filteredArrList = new ArrayList<FormDetailCode>();

				if (originalList == null) {
					// The snapshot is taken on the first filter after each setSearchArrayList call.
					// The comparison is case-insensitive,
					// for example "Risk" matches "risk assessment".
					originalList = new ArrayList<FormDetailCode>(theList); // saves the original data in originalList
				}

				if (constraint == null || constraint.length() == 0) {
					// set the Original result to return
					results.count = originalList.size();
					results.values = originalList;
				} else {
					// The constraint is lowercased once and each title is lowercased as it is
					// compared.
					constraint = constraint.toString().toLowerCase();
					for (int i = 0; i < originalList.size(); i++) {
						FormDetailCode dataNames = originalList.get(i);
						if (dataNames.title.toLowerCase().contains(constraint.toString()))   {
							filteredArrList.add(dataNames);
						}
						// The result is set inside the loop, so with an empty snapshot and a
						// non-empty constraint results.values stays null and publishResults
						// substitutes an empty list.
						results.count = filteredArrList.size();
						results.values = filteredArrList;
					}
				}
				return results;
			}
		};
		return mFilter = filter;
	}

	/**
	 * Keeps the row's text view so a recycled row does not need another lookup.
	 */
	private static class ViewHolder {
		TextView txt1;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		
		ViewHolder holder;

		if (view == null) {
			view = mInflater.inflate(R.layout.form_list_view, null);
			holder = new ViewHolder();
			holder.txt1 = (TextView)view.findViewById(R.id.txt1);
			
			view.setTag(holder);
			
		} else {
			// get holder back...much faster than inflate
			holder = (ViewHolder)view.getTag();
		}

		// Bind the data efficiently with the holder.
		holder.txt1.setText(theList.get(position).title);

		return view;
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id; FormSelectionActivity reads the FormDetailCode item
		// itself.
		return position;
	}

}
