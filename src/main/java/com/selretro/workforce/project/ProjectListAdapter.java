/*
 * Adapts a list of project jobs to rows showing name, description and an optional link, and
 * filters them by text. Two lists share the state: theList holds what the rows show, and
 * originalList is the unfiltered snapshot taken on the first filter after each new list. Filtering
 * always searches the snapshot and replaces theList, then calls the Searchable so its title count
 * follows.
 */
package com.selretro.workforce.project;

import android.text.Html;
import android.text.method.LinkMovementMethod;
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
import com.selretro.workforce.entities.job.JobDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ProjectListAdapter extends BaseAdapter implements Filterable {

	private StdActivity mContext;
	private LayoutInflater mInflater;
	private Searchable mSearchable;

	/**
	 * theList starts empty, so getCount returns 0 until setSearchArrayList runs.
	 */
	protected List<JobDetails> theList;
	protected List<JobDetails> originalList;

	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	
	
	public ProjectListAdapter(StdActivity context, Searchable searchable) {
	
		mContext = context;
		mSearchable = searchable;
		theList = new ArrayList<JobDetails>();
		mInflater = LayoutInflater.from(context);

	}

	public void setSearchArrayList(List<JobDetails> rdMembers) {

		theList = rdMembers;
		// Dropping the snapshot makes the next filter copy the new list instead of searching the
		// old one.
		originalList = null;
		notifyDataSetChanged();

	}

	@Override
	public int getCount() {

		return theList.size();

	}

	@Override
	public Object getItem(int position) {

		return theList.get(position);

	}

	@Override
	public long getItemId(int position) {

		// Row ids are list positions, not job ids.
		return position;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// New rows cache their text views in a ViewHolder tag, so recycled rows skip the lookups.
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.project_list_view_row, null);
			holder = new ViewHolder();

			holder.txtName = (TextView) convertView
					.findViewById(R.id.txtName);
			
			holder.txtDescription = (TextView) convertView
					.findViewById(R.id.txtDescription);
			
			holder.txtUrl = (TextView) convertView
					.findViewById(R.id.txtUrl);
			
			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();

		}

		if(position != -1){
			
			JobDetails project = theList.get(position);

			holder.txtName.setText(project.customField5);
			holder.txtDescription.setText(project.description);

			// Each bound row either sets or clears the link, because a recycled row may still hold
			// the previous project's link.
			if (!project.location.equals("")) {
				 String text = String.format("<html><a href=%s>Show in ECM</a></html>", project.location);
				 holder.txtUrl.setText(Html.fromHtml(text));
				 holder.txtUrl.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				holder.txtUrl.setText("");
			}
			
		}
		
		return convertView;

	}

	private static class ViewHolder {

		TextView txtName;
		TextView txtDescription;
		TextView txtUrl;

	}

	private Filter mFilter;

	@Override
	public Filter getFilter() {
		// One Filter is created on first use and reused after that.
		if (mFilter != null) return mFilter;

		return mFilter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				// values can be null when the snapshot is empty and a constraint was given,
				// because the loop never assigns it; an empty list is used instead.
				theList = (List<JobDetails>) results.values;

				if (theList == null)
					theList = new ArrayList<JobDetails>();

				notifyDataSetChanged();

				mSearchable.setTheTitle();

			}

			// Filter runs this on a worker thread and publishResults on the UI thread.
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();

				ArrayList<JobDetails> searchList = new ArrayList<JobDetails>();

				// The snapshot is taken lazily, so later filters narrow from the full list rather
				// than from an earlier result.
				if (originalList == null) {
					originalList = new ArrayList<JobDetails>(theList);
				}

				// A null or empty query restores the full snapshot.
				if (constraint == null || constraint.length() == 0) {

					results.count = originalList.size();
					results.values = originalList;

				} else {

					// Matching is case-insensitive on four fields in turn, and the else-if chain
					// adds each project at most once; "road" matches a description "Road works".
					String filterString = constraint.toString().toLowerCase();

					for (int x = 0; x < originalList.size(); x++) {

						JobDetails rdMember = originalList.get(x);

						if (rdMember.customField5.toLowerCase().contains(filterString)) {
							searchList.add(rdMember);
						} else if (rdMember.description.toLowerCase().contains(filterString)) {
							searchList.add(rdMember);
						} else if (rdMember.location.toLowerCase().contains(filterString)) {
							searchList.add(rdMember);
						} else if (rdMember.costingRef.toLowerCase().contains(filterString)) {
							searchList.add(rdMember);
						} 

						results.count = searchList.size();
						results.values = searchList;
						

					}

				}

				return results;

			}

		};

	}

	
}
