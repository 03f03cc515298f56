/*
 * Lets the user pick a condition code for a work item and returns it to the caller as an activity
 * result. The list holds the codes of the company of the work item's plant item, looked up once in
 * onCreate. A tap puts the chosen code string under "selectedCode", sets RESULT_OK and closes.
 */
package com.selretro.workforce.plant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.workforce.AbstractListAdapter;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.plant.WorkItem;
import com.selretro.workforce.entities.plant.staticcodes.ConditionCode;

import java.util.ArrayList;

/**
 * Lists the condition codes of the work item's company; the chosen code goes back to
 * WorkItemActivity as "selectedCode".
 */
public class ConditionCodeLookupActivity extends StdActivity {

	private ListView mListView;
	private ConditionCodeAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dynamic_spinner);

		Bundle extras = getIntent().getExtras();
		// The work item must exist; its plant item's company decides which codes are listed.
		int workItemId = extras.getInt("com.selretro.workforce.intent.extra.WORK_ITEM_ID");
		WorkItem workItem = WorkItem.findForId(getHelper(), workItemId);

		mAdapter = new ConditionCodeAdapter(this);
		// Codes are loaded once; the list does not change while the screen is open.
		mAdapter.setSearchArrayList(ConditionCode.getConditionCodesForCompany(getHelper(), workItem.plantItem.company));
		mListView = (ListView) findViewById(R.id.listView1);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ConditionCode code = (ConditionCode) mListView.getItemAtPosition(position);
				Intent result = new Intent();
				// Only the code string is returned, not the description or the entity.
				result.putExtra("selectedCode", code.code);
				setResult(RESULT_OK, result);
				finish();
			}
		});

		setBackButtonAndTitle("Condition Codes");
	}

	/**
	 * Shows each code with its description in the lookup row layout.
	 */
	private class ConditionCodeAdapter extends AbstractListAdapter<ConditionCode> {
		public ConditionCodeAdapter(Context context) {
			super(context, new ArrayList<ConditionCode>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Inflated once per row view and reused through the tag afterwards.
				convertView = mInflater.inflate(R.layout.code_lookup_list, null);
				holder = new ViewHolder();
				holder.txtCode = (TextView) convertView.findViewById(R.id.txtCode);
				holder.txtDesc = (TextView) convertView.findViewById(R.id.txtDesc);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.txtCode.setText(theList.get(position).code);
			holder.txtDesc.setText(theList.get(position).description);
			return convertView;
		}
	}

	private static class ViewHolder {
		TextView txtCode;
		TextView txtDesc;
	}
}
