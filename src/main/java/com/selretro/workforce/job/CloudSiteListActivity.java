/*
 * Lists the sites that a cloud service returns for the postcode passed in the intent, and returns
 * the one the user taps. onCreate builds the adapter and search view, then starts a Worker thread.
 * Its execute clears the search on the calling thread, run calls getSites off the UI thread, and
 * updateUI posts the outcome back to the UI thread. There the adapter's list is replaced or a
 * toast shows the error. Typing in the search view filters the adapter, which calls setTheTitle to
 * refresh the row count in the subtitle. Tapping a row sends that site's fields back as the
 * activity result and finishes.
 */
package com.selretro.workforce.job;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selretro.workforce.CloudService;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.SearchView;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.xml.SiteLookup;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class CloudSiteListActivity extends StdActivity implements Searchable {

	private final String TAG = this.getClass().getSimpleName();

	private SearchView 		mSearchView;
	private String 			postcode;
	private CloudSiteListAdapter mAdapter;
	private ListView 		listView;
	private Worker 			mWorker;
	private CloudService 	mCloud;
	private SwipeRefreshLayout    swipeLayout;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.site_lookup_list);

		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
		swipeLayout.setRefreshing(false);
		swipeLayout.setColorScheme(R.color.blue, android.R.color.white,
				R.color.orange, android.R.color.white);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// postcode stays null when the intent carries no extras.
			postcode = extras.getString("com.selretro.workforce.intent.extra.SITE_POSTCODE");
		}

		mAdapter = new CloudSiteListAdapter(this, this);

		listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(mAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			@Override  
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  

				// The adapter's getItem reads the currently filtered list, so the position maps to
				// the row as shown.
				SiteLookup lookup = (SiteLookup)listView.getItemAtPosition(position);
				setResultAndClose(lookup);
			}
		});  

		mSearchView = (SearchView)findViewById(R.id.searchView);
		mSearchView.setSearchable(this);

		setBackButtonAndTitle(R.string.jb_site_lookup);

		// updateUI reads mWorker from inside the worker thread, so it must be assigned before
		// execute starts the thread.
		mWorker = new Worker();
		mWorker.execute();
	}

	@Override
	public void refresh() {
		setTheTitle();
	}

	@Override
	public void filter(CharSequence s) 
	{
		mAdapter.getFilter().filter(s);
	}

	/**
	 * Counts rows in the current, possibly filtered, list.
	 */
	int getListCount()
	{
		return mAdapter.getCount();
	}

	private String getTheTitle()
	{
		return getString(R.string.jb_site_lookup);
	}

	@Override
	public void setTheTitle() 
	{
		// Example: with 12 rows left after filtering, the subtitle is the site lookup title
		// followed by " (12)".
		int cnt = mAdapter.getCount();
		setSubTitle(getTheTitle()+" ("+cnt+")");
	}

	// Result of looking up the sites from the cloud
	class LookupResult
	{
		boolean failed = false;
		String failureMessage = "";
		List<SiteLookup> list;
	}

	/**
	 * The CloudService is created on the first call and kept for later ones. If construction
	 * throws, a failed result is returned before any request, and mCloud stays null so the next
	 * call tries again.
	 */
	public LookupResult getSites()  {

		LookupResult result = new LookupResult();

		if (mCloud == null) {
			try {
				mCloud = new CloudService(this);
			}
			catch (Exception e) {
				result.failed = true;
				result.failureMessage = e.getMessage();
				Log.e(TAG, result.failureMessage, e);
				mCloud = null;
				return result;
			}
		} 

		try {
			// This runs on the worker thread, not the UI thread, so the refresh spinner is started
			// on the UI thread; the finally block always stops it, whether the request succeeds or
			// fails.
			setRefreshing(true);
			// The postcode is URL-encoded as UTF-8 so it survives as a query parameter, e.g. "AB1
			// 2CD" becomes "AB1+2CD"; any exception here marks the result failed.
			String path = String.format("/cloud-web/properties/list?postcode=%s", 
					URLEncoder.encode(postcode, "UTF-8"));
			HttpsURLConnection connection = mCloud.execute(path);
			
			InputStream is = null;
			try {
				is = connection.getInputStream();

				ObjectMapper m = new ObjectMapper();
				// Jackson reads the response body as a JSON array and maps each element to a
				// SiteLookup; the inner finally closes the stream, and any parse or I/O error
				// falls to the outer catch.
				result.list = m.readValue(is, m.getTypeFactory().constructCollectionType(List.class, SiteLookup.class));
			}
			finally {
				if (is != null) {
					is.close();
				}
			}
		} 
		catch (Exception e) {
			result.failed = true;
			result.failureMessage = e.getMessage();
			Log.e(TAG, result.failureMessage, e);
		} 
		finally 
		{
			setRefreshing(false);
		}

		return result;
	}

	// Views may only be touched on the UI thread.
	private void setRefreshing(final boolean refreshing) {
		runOnUiThread(new Runnable() {
			public void run() {
				swipeLayout.setRefreshing(refreshing);
			}
		});
	}

	class Worker extends Thread 
	{
		private void updateUI(final LookupResult result) 
		{
			// If the worker thread was interrupted, the result is dropped and the UI is left
			// unchanged.
			if (mWorker.isInterrupted()) 
			{
				return;
			}

			// Show the result on the UI thread
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					if ( result.failed )
					{
						CustomToast.makeText(CloudSiteListActivity.this, result.failureMessage, Toast.LENGTH_SHORT).show();
						// TODO check exception and present meaningful errors
					}
					else //SUCCESS
					{
						// Replacing the list also clears the adapter's filter snapshot, so later
						// searches scan the new sites.
						mAdapter.setSearchArrayList(result.list);
					}
				}
			});
		}

		/**
		 * onPreExecute runs on the caller's thread before the new thread starts, so when onCreate
		 * calls this the search box is cleared on the UI thread.
		 */
		public void execute() 
		{
			onPreExecute();
			start(); // Calls run()
		}

		protected void onPreExecute() 
		{
			mSearchView.clearSearch();
		}

		private LookupResult doInBackground() 
		{
			return getSites();
		}

		@Override
		public void run() 
		{
			 updateUI(doInBackground());
		}
	}

	/**
	 * Passes companyNo as a string, the account number, the address lines joined with newlines and
	 * the postcode, then finishes with RESULT_OK so the calling activity can read them in
	 * onActivityResult.
	 */
	private void setResultAndClose(SiteLookup lookup) 
	{
		Intent resultIntent = new Intent();
		Bundle extras = new Bundle();

		extras.putString("companyNo",  String.valueOf(lookup.companyNo));
		extras.putString("accountNo", lookup.accountNo);
		extras.putString("address", lookup.getAddress("\n"));
		extras.putString("postcode", lookup.postcode);
		resultIntent.putExtras(extras);

		setResult(Activity.RESULT_OK, resultIntent);

		finish();
	}

}
