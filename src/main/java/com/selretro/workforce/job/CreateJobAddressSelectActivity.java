/*
 * Builds a single-column list from the serialized address extra. A tap ends the screen at once
 * with the tapped row's text. Leaving by back gives the caller the default RESULT_CANCELED and no
 * data.
 */
package com.selretro.workforce.job;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;

import java.util.ArrayList;

/**
 * Lists the addresses of a callout's possible accounts (CreateJobActivity passes them) and returns
 * the one tapped as "address".
 */
public class CreateJobAddressSelectActivity extends StdActivity {

	private ListView mListView;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_create_address_select);

		ArrayList<String> addresses = (ArrayList<String>) getIntent().getSerializableExtra(
				"com.selretro.workforce.intent.extra.EXTRA_CALLOUT_CREATE_ADDRESS_LIST");
		// A missing extra gives an empty list instead of a null adapter source, so the screen
		// opens with no rows and can only be left by back.
		if (addresses == null) {
			addresses = new ArrayList<String>();
		}

		mListView = (ListView) findViewById(R.id.listView1);
		mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, addresses));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("address", (String) mListView.getItemAtPosition(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});

		setBackButtonAndTitle(R.string.create_job_address_title);
	}
}
