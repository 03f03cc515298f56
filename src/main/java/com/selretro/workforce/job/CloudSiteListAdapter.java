/*
 * Backs the site lookup list: it holds the sites shown in a ListView, inflates one row per site
 * and filters them by a search string. theList is what the list currently shows. originalList is a
 * snapshot taken on the first filter after each setSearchArrayList, and every search scans it. The
 * Filter computes matches off the UI thread, and publishResults swaps theList, notifies the view
 * and asks the Searchable to update its title.
 */
package com.selretro.workforce.job;

import android.content.res.Configuration;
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
import com.selretro.workforce.entities.xml.SiteLookup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CloudSiteListAdapter extends BaseAdapter implements Filterable
{
	private StdActivity 		mContext;
	protected LayoutInflater 	mInflater;
	private Searchable 			mSearchable;

	/**
	 * Null until the first filter after setSearchArrayList, then holds the unfiltered sites.
	 */
	protected List<SiteLookup> originalList;
	/**
	 * getCount, getItem and getView all read this list, so swapping it changes what the list
	 * shows.
	 */
	protected List<SiteLookup> theList;

	public CloudSiteListAdapter( StdActivity act, Searchable s) 
	{
		mContext = act;
		mSearchable  = s;
		theList = new ArrayList<SiteLookup>();
		mInflater = LayoutInflater.from(act);
	}

	/**
	 * Nulling originalList makes the next filter take a fresh snapshot of the new list instead of
	 * searching the old one.
	 */
	public void setSearchArrayList(List<SiteLookup> list) 
	{
		this.theList = list;
		originalList = null;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() 
	{
		return theList.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return theList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		final ViewHolder holder;
		// A recycled row already carries its holder in the tag, so the three TextViews are looked
		// up only when a row is first inflated.
		if (convertView == null) 
		{
			convertView = mInflater.inflate(R.layout.site_lookup_row, null);
			holder = new ViewHolder();

			holder.txtAccount = (TextView) convertView.findViewById(R.id.txtAccount);
			holder.txtName    = (TextView) convertView.findViewById(R.id.txtName);
			holder.txtAddress = (TextView) convertView.findViewById(R.id.txtAddress);

			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}

		if (position != -1) 
		{
			SiteLookup lookup = theList.get(position);

			// In portrait the address lines are joined with commas, in landscape each goes on its
			// own line; the postcode follows on a new line in both cases.
			boolean portrait = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

			// Example: company 3 with account AB12 shows as "3 AB12".
			holder.txtAccount.setText(String.format("%d %s", lookup.companyNo, lookup.accountNo));
			holder.txtName.setText(lookup.name);
			holder.txtAddress.setText(lookup.getAddress(portrait?",":"\n") + "\n" + lookup.postcode);
		}
		return convertView;
	}

	private Filter mFilter;

	@Override
	public Filter getFilter() 
	{
		// One Filter is created on the first call and reused for every later search.
		if (mFilter != null) return mFilter;
		return mFilter = new Filter() {

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) 
			{
				// Results arrive on the UI thread; a null value, as from an empty snapshot,
				// becomes an empty list so getCount and getView stay valid.
				theList = (List<SiteLookup>) results.values;

				if (theList == null) 
				{
					theList = new ArrayList<SiteLookup>();
				}
				notifyDataSetChanged();
				mSearchable.setTheTitle();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) 
			{
				FilterResults results = new FilterResults();
				List<SiteLookup> FilteredArrList = new ArrayList<SiteLookup>();

				// Takes a snapshot of the list on the first filter after each setSearchArrayList,
				// so clearing the search can restore it.
				if (originalList == null) {
					originalList = new ArrayList<SiteLookup>(theList);
				}
				
				if (constraint != null && constraint.length() > 0) 
				{
					// The search text and each field are lowercased with the default locale,
					// giving a case-insensitive substring match: "ab1" matches postcode "AB1 2CD".
					String search = constraint.toString().toLowerCase(Locale.getDefault());

					// Filtering always scans the snapshot rather than the current list, which
					// may already be filtered.
					for (int i = 0; i < originalList.size(); i++) 
					{
						SiteLookup data = originalList.get(i);

						// Fields are tried in order and a site is added at the first field that
						// matches, so each site appears at most once.
						if ( data.companyNo.toString().contains(search) ) 
						{
							FilteredArrList.add(data);
						}
						else if ( getValue(data.accountNo).contains(search) ) 
						{
							FilteredArrList.add(data);
						}
						else if ( getValue(data.name).contains(search) ) 
						{
							FilteredArrList.add(data);
						}
						else if ( getValue(data.address1).contains(search) ) 
						{
							FilteredArrList.add(data);
						}
						else if ( getValue(data.address2).contains(search) )
						{
							FilteredArrList.add(data);
						}
						else if ( getValue(data.address3).contains(search) ) 
						{
							FilteredArrList.add(data);
						}
						else if ( getValue(data.address4).contains(search) )
						{
							FilteredArrList.add(data);
						}
						else if ( getValue(data.postcode).contains(search) ) 
						{
							FilteredArrList.add(data);
						}
						// These are set inside the loop, so with an empty snapshot nothing is
						// set and the result values stay null.
						results.count = FilteredArrList.size();
						results.values = FilteredArrList;
					}
				}
				else
				{
					// A null or empty constraint shows the full snapshot again.
					results.count = originalList.size();
					results.values = originalList;
				}
				return results;
			}

			// Null fields become the empty string, so they never match a non-empty search.
			private String getValue( String s) {
				return (s==null) ? "" : s.toLowerCase(Locale.getDefault());
			}
		};
	}

	private static class ViewHolder
	{
		TextView txtAccount, txtName, txtAddress;
	}
}
