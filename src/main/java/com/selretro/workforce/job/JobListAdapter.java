/*
 * Feeds JobDetails rows to the job list and filters them by text. theList holds the rows shown.
 * originalList is a snapshot, taken on the first filter pass after each setSearchArrayList call,
 * that every query searches. getView reuses row views through ViewHolder and fills them from the
 * job and its current status. It tags each row's action panel with its position and leaves the
 * button's label and action to the Actionable. After each filter pass, the Searchable is told to
 * update its title.
 */
package com.selretro.workforce.job;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.selretro.workforce.App;
import com.selretro.workforce.R;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobStatusProgress;
import com.selretro.workforce.entities.job.staticcodes.JobStatusCode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class JobListAdapter extends BaseAdapter implements Filterable {
	private StdActivity mContext;

	private LayoutInflater mInflater; 
	private Searchable mSearchable;
	private Actionable mActionable;
	
	/**
	 * Null until the first filter pass after setSearchArrayList; performFiltering then fills it
	 * from theList.
	 */
	protected List<JobDetails>	originalList;
	protected List<JobDetails>	theList;
	
	/**
	 * getView switches this shared formatter's pattern with applyPattern, so the date search in
	 * performFiltering matches text in whichever pattern was applied last.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	
	public JobListAdapter(
			StdActivity context, 
			Searchable searchable,
			Actionable actionable){
		mContext = context;
		mSearchable = searchable;
		mActionable = actionable;
		theList = new ArrayList<JobDetails>();
		mInflater = LayoutInflater.from(context);	
	}
	
	public void setSearchArrayList(List<JobDetails> searchArrayList){
		// Keeps the caller's list itself and drops the snapshot, so the next filter pass takes a
		// fresh one.
		theList = searchArrayList;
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
		// Row ids are simply positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.job_list_view_row, null);
			
			holder = new ViewHolder();
			
			App app = (App)mContext.getApplicationContext();
			// isVixen is read once when a row is inflated and then kept in its holder.
			holder.isVixen = app.isVixen();
			
			holder.btnAccept = (Button) convertView.findViewById(R.id.btnAccept);
			holder.imageStatus = (ImageView) convertView.findViewById(R.id.imageStatus);
			holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
			holder.txtAddress = (TextView) convertView.findViewById(R.id.txtAddress);
			holder.txtContact = (TextView) convertView.findViewById(R.id.txtContact);
			holder.txtPhone = (TextView) convertView.findViewById(R.id.txtPhone);
			holder.txtAppTime = (TextView) convertView.findViewById(R.id.txtAppTime);
			holder.txtAppDate = (TextView) convertView.findViewById(R.id.txtAppDate);
			holder.txtStatusTime = (TextView) convertView.findViewById(R.id.txtStatusTime);
			holder.txtStatusDesc = (TextView) convertView.findViewById(R.id.txtStatusDesc);
			holder.txtDescription = (TextView) convertView.findViewById(R.id.txtDescription);
			holder.txtJobNo = (TextView) convertView.findViewById(R.id.txtJobNo);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final View actions = convertView.findViewById(R.id.rlActions);
		// Hides the panel on every bind, so a recycled row does not show a panel left open for
		// another position.
		actions.setVisibility(View.GONE);
		
		if(position != -1){
		
			// The position tag is what JobListActivity compares to tell whether two panels belong
			// to the same row.
			actions.setTag(Integer.valueOf(position));
			final JobDetails job = theList.get(position);
			JobStatusProgress progress = JobStatusProgress.findCurrentStatus(mContext.getHelper(), job);
	
			// The listener is replaced on each bind and reads theList when clicked, so it acts on
			// the job at that position in the list shown at that time.
			holder.btnAccept.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					if(position != -1){
						JobDetails job = theList.get(position);
						mActionable.executeAction(job);
					}
					actions.setVisibility(View.GONE);
				}
				
			});
			mActionable.setActionTitle(holder.btnAccept, job);
			
			int imageID = JobStatusCode.getImageResource(job.jobStatus);
	
			holder.imageStatus.setImageResource(imageID);
			parent.invalidateDrawable(holder.imageStatus.getDrawable());
	
	
			// When the orientation is portrait the flag is true, and the address is joined with
			// ","; in any other orientation it is joined with a line break.
			boolean landscape = (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? true : false;
	
			holder.txtName.setText(job.siteDetails.name);
			holder.txtAddress.setText(job.getAddress(landscape ? "," : "\n"));
			holder.txtContact.setText(job.contact);
			holder.txtPhone.setText(job.phone);
	
			Calendar appTime = Calendar.getInstance();
			appTime.setTime(job.jobDate);
			
			if(holder.isVixen) {
				holder.txtAppTime.setText(mContext.getString(R.string.job_date));
			} else {
				holder.txtAppTime.setText(mContext.getString(R.string.cpa_job_date));
			}
			// A non-blank customField6 replaces the time: the date shows as dd/MM/yyyy followed by
			// "-" and the trimmed field. Otherwise the date shows with hours and minutes.
			if (job.customField6 != null && !job.customField6.trim().equals("")){
				sdf.applyPattern("dd/MM/yyyy");
				holder.txtAppDate.setText(sdf.format(appTime.getTime()) + "-" + job.customField6.trim());
			} else {
				sdf.applyPattern("dd/MM/yyyy HH:mm");
				holder.txtAppDate.setText(sdf.format(appTime.getTime()));
			}
	
			// The status text and the time of the current progress are set only when the job has a
			// current status.
			if(progress != null){
				sdf.applyPattern("dd/MM/yyyy HH:mm");
				holder.txtStatusTime.setText(job.jobStatus.description);
				holder.txtStatusDesc.setText(sdf.format(progress.progressDate));
			}
			holder.txtDescription.setText(job.description);
			holder.txtJobNo.setText(job.getJob(holder.isVixen));
		}
		
		return convertView;
	}
	
    private Filter mFilter;

    @Override
    public Filter getFilter() {
        // Creates one Filter and reuses it for every query.
        if (mFilter != null) return mFilter;
        return mFilter = new Filter() {
            @SuppressWarnings("unchecked")
			@Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
 
            	theList = (List<JobDetails>) results.values;

            	// A pass that left results.values null publishes an empty list rather than null.
            	if(theList == null){
            		theList = new ArrayList<JobDetails>();
            	}

                notifyDataSetChanged();
                // The activity's subtitle count then matches the filtered rows.
                mSearchable.setTheTitle();
            }
 
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
 
                FilterResults results = new FilterResults();
                ArrayList<JobDetails> filteredArrayList = new ArrayList<JobDetails>();
 
                // Copies theList, so later filter results replacing theList do not change the
                // snapshot.
                if (originalList == null) {
                    // The snapshot is taken on the first filter after each setSearchArrayList
                    // call, so an empty query restores the list last set.
                    originalList = new ArrayList<JobDetails>(theList);
                }
                // An empty query shows the whole snapshot again.
                if (constraint == null || constraint.length() == 0) {
                    results.count = originalList.size();
                    results.values = originalList;
                } else {
                	// Both the query and each field are lowercased, so matching ignores case.
                	constraint = constraint.toString().toLowerCase();
                    // Each query searches the snapshot, not the list currently shown. A row
                    // matching any one field is kept, in that field order.
                    for (int i = 0; i < originalList.size(); i++) {
                    	
                        JobDetails theJob = originalList.get(i);
                        
                    	if(theJob.siteDetails.name.toLowerCase().contains(constraint)){
                    		filteredArrayList.add(theJob);
                    	} else if (theJob.getAddress(",").toLowerCase().contains(constraint)){
                    		filteredArrayList.add(theJob);
                    	} else if (theJob.contact.toLowerCase().contains(constraint)){
                    		filteredArrayList.add(theJob);
                    	} else if (theJob.phone.toLowerCase().contains(constraint)){
                    		filteredArrayList.add(theJob);
                    	} else if (sdf.format(theJob.jobDate).toLowerCase().contains(constraint)){
                    		filteredArrayList.add(theJob);
                    	} else if (theJob.description.toLowerCase().contains(constraint)){
                    		filteredArrayList.add(theJob);
                    	} else if (theJob.getJobNo().toLowerCase().contains(constraint)){
                    		filteredArrayList.add(theJob);
                    	}

                    	// Results are only assigned inside the loop. When the snapshot is empty,
                    	// results.values stays null, which publishResults turns into an empty
                    	// list.
                    	results.count = filteredArrayList.size();
                        results.values = filteredArrayList;
                    }
                }
                return results;
            }
        };
    }
	
	 
	/**
	 * Caches a row's child views so rebinding a recycled row skips the findViewById calls; isVixen
	 * is overwritten when the row is inflated.
	 */
	private static class ViewHolder {
		boolean isVixen = true;
		
		Button btnAccept;
		ImageView imageStatus;
		TextView txtName;
		TextView txtAddress;
		TextView txtContact;
		TextView txtPhone;
		TextView txtAppTime;
		TextView txtAppDate;
		TextView txtStatusTime;
		TextView txtStatusDesc;
		TextView txtDescription;
		TextView txtJobNo;
	}
}
