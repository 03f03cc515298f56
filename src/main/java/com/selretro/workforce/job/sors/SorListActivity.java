/*
 * Searches the schedule-of-rate codes for one short code and starts adding the chosen code to a
 * job. The search runs only through refresh, which the Go button calls: refresh reads the trimmed
 * code and description fields, queries the database and replaces the adapter's list. Tapping a row
 * checks whether that code is already on the job. If it is, a toast asks the user to adjust
 * quantities instead; otherwise JobSorEditActivity opens with the code id and job id. The list
 * stays empty until the first search.
 */
package com.selretro.workforce.job.sors;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobSchedOfRate;
import com.selretro.workforce.entities.job.staticcodes.SchedOfRate;

import java.util.ArrayList;
import java.util.List;

public class SorListActivity extends StdActivity implements Refresh, TextWatcher {

	final private String LOG_TAG = getClass().getSimpleName();

	private SorListAdapter 	mAdapter;
	private ListView		listView;

	private EditText		mEdtCode;
	private EditText		mEdtDesc;
	
	private Integer mJobId;
	private Integer mShortCodeId;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.code_lookup_view);
		
		mEdtCode = (EditText) findViewById(R.id.edtCodeStarts);
		
		mEdtDesc = (EditText) findViewById(R.id.edtDescContains);
		
		Button btnGo = (Button) findViewById(R.id.btnGo);
		btnGo.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) { 
	        	refresh();
	        } 
		});
		
		Bundle bundle = getIntent().getExtras();
		// Bundle.getInt yields 0 for a missing extra, so an absent short code id or job id is used
		// as 0.
		mShortCodeId = bundle.getInt("shortCodeId");
		mJobId = bundle.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
		
		mAdapter = new SorListAdapter(this);
		
		listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view,
	                int position, long id) {
	            // The item comes from the adapter's current list, so it is a row from the last
	            // search; only a non-null item goes on to addSor.
	            SchedOfRate sor = (SchedOfRate)listView.getItemAtPosition(position);
	            if (sor != null)
	            	addSor(sor);
	        }  
	    });

		
		setBackButtonAndTitle(R.string.jb_sor_lookup);
	}
	
	/**
	 * Holds the row's text views so recycled rows skip findViewById.
	 */
	private static class ViewHolder{
		TextView txtCode;
		TextView txtDesc;
		TextView txtUnitM;
	}

	/**
	 * Starts with an empty list, so getCount is 0 before any search; setSearchArrayList swaps in
	 * each result list whole.
	 */
	private class SorListAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;
	    protected List<SchedOfRate> theList;

	    public SorListAdapter(Context context) {
	        mInflater = LayoutInflater.from(context);
	        theList = new ArrayList<SchedOfRate>();
	    }

	    @Override
	    public int getCount() {
	        return theList.size();
	    }

	    @Override
	    public Object getItem(int i) {
	        return theList.get(i);
	    }

	    @Override
	    public long getItemId(int i) {
			return i;
	    }

	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.sor_list_view, null);
	            holder = new ViewHolder();
	            holder.txtCode 	= (TextView) convertView.findViewById(R.id.txtCode);
	            holder.txtDesc 	= (TextView) convertView.findViewById(R.id.txtDesc);
	            holder.txtUnitM 	= (TextView) convertView.findViewById(R.id.txtUnitM);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        if (position != -1) {
	            holder.txtCode.setText(theList.get(position).code);
	            holder.txtDesc.setText(theList.get(position).getAllDescriptions());
	            // A blank unit of measure hides its field; the else branch is needed because a
	            // recycled row may have shown a unit before.
	            if (!theList.get(position).getUnitM().equals("")) {
	            	holder.txtUnitM.setText(theList.get(position).getUnitM());
	            	holder.txtUnitM.setVisibility(View.VISIBLE);
	            }else{
	            	holder.txtUnitM.setVisibility(View.GONE);
	            }
	        }
	        
	        return convertView;

	    }

	    
	    public void setSearchArrayList(List<SchedOfRate> list) {
	    	theList = list;
	    	notifyDataSetChanged();
	    }


	}

	@Override
	public void afterTextChanged(Editable editable) {
		// do nothing
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		refresh();		
	}

	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Trims both fields so surrounding spaces are not part of the query; e.g. " AB1 " is passed as
	 * "AB1".
	 */
	private List<SchedOfRate> getSearchResults() {
		
		String code = mEdtCode.getText().toString().trim();
		String desc = mEdtDesc.getText().toString().trim();
		
		return SchedOfRate.findForShortCodeWithFilter(getHelper(), mShortCodeId, code, desc);
	}
	
	
	
	@Override
	public void refresh() {
		List<SchedOfRate> list = getSearchResults();
		mAdapter.setSearchArrayList(list);
	}

	/**
	 * Duplicates are checked by code, not by id, against the job's existing entries. The editor
	 * receives SOR_ID here for a new entry, whereas JobSorListActivity opens it with JOB_SOR_ID
	 * for an existing one.
	 */
	private void addSor(SchedOfRate sor) {
		
		if (JobSchedOfRate.foundOnJob(getHelper(), mJobId, sor.code)) {
			// message to the user
			CustomToast.makeText(this,  "Sor code(" + sor.code + ") is already loaded against the job.\nPlease adjust quantities.", Toast.LENGTH_LONG).show();
		} else {
			
			Intent intent = new Intent(this, JobSorEditActivity.class);
			intent.putExtra("com.selretro.workforce.intent.extra.SOR_ID", sor.id);
			intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJobId);
			intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_sor_lookup));
			startActivity(intent);
		}
		
	}

}
