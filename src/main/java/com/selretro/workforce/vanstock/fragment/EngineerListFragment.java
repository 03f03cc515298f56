package com.selretro.workforce.vanstock.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.selretro.workforce.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The list beside the map: the engineers found near the device, nearest first, each with the
 * distance and the stock level they hold; a tap on one is handed to the activity, which centres
 * the map on them and shows their details.
 */
public class EngineerListFragment extends ListFragment {

	/**
	 * The hosting activity implements this; each row tap reaches it through onEngineerSelection.
	 */
	interface EngineerListCallbacks {

		void onEngineerSelection(Engineer engineer);
	}

	private EngineerListCallbacks mCallbacks;
	private List<Engineer> mEngineers = new ArrayList<Engineer>();
	private EngineerAdapter mAdapter;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The hosting activity must implement EngineerListCallbacks, otherwise attaching throws
		// ClassCastException.
		mCallbacks = (EngineerListCallbacks) getActivity();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared here so a tap after the fragment leaves its activity is dropped; onListItemClick
		// checks for null.
		mCallbacks = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Made once the view exists. A setMap call before this only stores the list, and the
		// adapter reads mEngineers when it is first drawn.
		mAdapter = new EngineerAdapter(LayoutInflater.from(getActivity()));
		setListAdapter(mAdapter);
	}

	/**
	 * Shows the engineers of map (keyed by asset name), sorted by distance.
	 */
	public void setMap( Map<String,Engineer> map ) {
		List<Engineer> list = new ArrayList<Engineer>(map.values());
		// Sorts by Engineer's own ordering, so Engineer must be Comparable.
		Collections.sort(list);
		// The adapter reads mEngineers on every call, so swapping the field and notifying is
		// enough.
		mEngineers = list;
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes the same list the adapter shows, so the row and the engineer match.
		if (mCallbacks != null) mCallbacks.onEngineerSelection(mEngineers.get(position));
	}

	private class EngineerAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		EngineerAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			return mEngineers.size();
		}

		@Override
		public Object getItem(int position) {
			return mEngineers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView
											: mInflater.inflate( R.layout.vanstock_locate_list_row, parent, false );
			// The cast below applies before the division, so miles round down: 3199 m shows as 1
			// mile.
			Engineer engineer = mEngineers.get(position);
			((TextView)view.findViewById( R.id.txt )).setText( engineer.engName != null ? engineer.engName : engineer.assetName );
			// Metres to whole miles, as the engineer's detail panel shows them.
			int miles = (int)engineer.distance.doubleValue() / 1600;
			((TextView)view.findViewById( R.id.tvDist )).setText( String.format( "%d miles", miles ));
			((TextView)view.findViewById( R.id.tvQty )).setText( String.format( "%d", engineer.stockLevel ));
			return view;
		}
	}
}
