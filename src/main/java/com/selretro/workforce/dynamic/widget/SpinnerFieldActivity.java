/*
 * Full-screen list that shows the option list passed in the launching intent. A tap returns the
 * entry's code together with the spinner id it was given, so the caller can tell which field to
 * update. Pressing back cancels and returns no data. The list shown is the deserialized copy from
 * the intent extras, and it is handed to the adapter each time the activity resumes.
 */
package com.selretro.workforce.dynamic.widget;

import android.app.Activity;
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

import java.util.ArrayList;

public class SpinnerFieldActivity extends Activity {
	private int mSpinnerId;
	private SpinnerList mSpinnerList;
	private ListView mListView;
	private LookupAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dynamic_spinner);

		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		// Both extras are required; if the intent has no extras at all, b is null and onCreate
		// fails here.
		mSpinnerId = b.getInt("com.selretro.workforce.intent.extra.DYNAMIC_SPINNER_ID");
		mSpinnerList = (SpinnerList)b.getSerializable("com.selretro.workforce.intent.extra.DYNAMIC_SPINNER_LIST");

		mAdapter = new LookupAdapter(this);
		mListView = (ListView)findViewById(R.id.listView1);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The result carries the id it received, unchanged, along with the code of the
				// tapped entry; the description is not returned.
				SpinnerData spinnerData = (SpinnerData)mListView.getItemAtPosition(position);
				Bundle b = new Bundle();
				b.putInt("com.selretro.workforce.intent.extra.DYNAMIC_SPINNER_ID", mSpinnerId);
				b.putString("com.selretro.workforce.intent.extra.DYNAMIC_SPINNER_CODE", spinnerData.code);
				Intent result = new Intent();
				result.putExtras(b);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Cancelling returns no intent, so the caller gets no id or code.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter starts with an empty list and only receives the entries here, so the list
		// fills after onCreate finishes.
		mAdapter.setSearchArrayList(mSpinnerList.values);
	}

	private class LookupAdapter extends AbstractListAdapter<SpinnerData> {
		public LookupAdapter(Context context) {
			super(context, new ArrayList<SpinnerData>());
		}

		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder view;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.code_lookup_list, null);
				view = new ViewHolder();
				view.txtCode = (TextView)convertView.findViewById(R.id.txtCode);
				view.txtDesc = (TextView)convertView.findViewById(R.id.txtDesc);
				convertView.setTag(view);
			} else {
				view = (ViewHolder) convertView.getTag();
			}
			// Only the code is shown. The description view is blanked on each bind so a recycled
			// row never keeps old text.
			if(position != -1){
				view.txtCode.setText(theList.get(position).code);
				view.txtDesc.setText("");
			}

			return convertView;
		}
	}

	static private class ViewHolder {
		 TextView txtCode;
		 TextView txtDesc;
	}
}
