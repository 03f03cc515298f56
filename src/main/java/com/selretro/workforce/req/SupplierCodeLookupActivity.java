/*
 * Lets the user search supplier codes and pick one for a requisition. The search filters on the
 * trimmed text of a code field and a description field. The list is requeried through refresh on
 * every keystroke in either field, on the Go button and on each resume. Tapping a row stores that
 * supplier on the requisition, saves the requisition and closes the screen. On creation the
 * activity also builds a message carrying the supplier code version held locally.
 */
package com.selretro.workforce.req;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.workforce.AbstractListAdapter;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.req.ReqDetails;
import com.selretro.workforce.entities.req.staticcodes.SupplierCode;
import com.selretro.workforce.entities.req.staticcodes.SupplierCodeVersion;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;

import java.util.ArrayList;
import java.util.List;

public class SupplierCodeLookupActivity extends StdActivity implements Refresh, TextWatcher
{
	private EditText mEdtCode;
	private EditText mEdtDesc;
	private ListView mListView;
	private SupplierCodeLookupAdapter mAdapter;
	private ReqDetails mReqDetails;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.code_lookup_view);
		Bundle extras = getIntent().getExtras();
		// Read without a default, so a missing extra gives Bundle's default of 0.
		Integer reqId = extras.getInt("com.selretro.workforce.intent.extra.REQ_ID");
		mReqDetails = ReqDetails.findForId(getHelper(), reqId);

		mEdtCode = (EditText) findViewById(R.id.edtCodeStarts);
		mEdtCode.setHint(R.string.lookup_account_hint);
		mEdtDesc = (EditText) findViewById(R.id.edtDescContains);
		mEdtDesc.setHint(R.string.lookup_supplier_hint);

		// The activity itself watches both fields; of the three watcher callbacks only
		// onTextChanged does any work.
		mEdtCode.addTextChangedListener(this);
		mEdtDesc.addTextChangedListener(this);
		Button btn = (Button) findViewById(R.id.btnGo);
		btn.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				refresh();
			}
		});
		mAdapter = new SupplierCodeLookupAdapter(this);
		// initialize the list view
		mListView = (ListView) findViewById(R.id.listView1);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id)
			{
				addSelection(position);

			}
		});

		setBackButtonAndTitle(R.string.rq_suppliers);
		checkSupplierVersion();
	}


	private void addSelection(int position)
	{
		// The row is looked up through the list view's adapter, so it maps to the same
		// SupplierCode shown at that position.
		SupplierCode code = (SupplierCode) mListView.getItemAtPosition(position);
		if (code != null)
		{
			mReqDetails.supplierCode = code;
			mReqDetails.update(getHelper());
			finish();
		}
	}


	@Override
	/* (non-Javadoc)
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Runs a fresh database query for each change, reading both filters from the fields again.
		refresh();
	}


	@Override
	public void onResume()
	{
		super.onResume();
		refresh();
	}


	@Override
	public void onPause()
	{
		super.onPause();
	}


	private List<SupplierCode> getSearchResults()
	{
		String code = mEdtCode.getText().toString().trim();
		String desc = mEdtDesc.getText().toString().trim();
		// A blank field is passed on as an empty string; how that filters is decided by
		// SupplierCode.findWithFilter.
		return SupplierCode.findWithFilter(getHelper(), code, desc);
	}


	@Override
	public void refresh()
	{
		List<SupplierCode> searchArray = getSearchResults();
		// Replaces the adapter's whole list with the new results.
		mAdapter.setSearchArrayList(searchArray);
	}


	private static class ViewHolder
	{
		TextView txtCode;
		TextView txtDesc;
		TextView txtCompanyNo;
	}


	/**
	 * Starts empty and is filled by refresh; theList and mInflater come from AbstractListAdapter.
	 */
	private class SupplierCodeLookupAdapter extends AbstractListAdapter<SupplierCode>
	{

		public SupplierCodeLookupAdapter(Context context)
		{
			super(context, new ArrayList<SupplierCode>());
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			ViewHolder holder;
			// A recycled row reuses the ViewHolder kept in its tag, so the findViewById lookups
			// run once per inflated row.
			if (v == null)
			{
				v = mInflater.inflate(R.layout.supplier_code_lookup_list, null);
				holder = new ViewHolder();
				holder.txtCode = (TextView) v.findViewById(R.id.txtCode);
				holder.txtDesc = (TextView) v.findViewById(R.id.txtDesc);
				holder.txtCompanyNo = (TextView) v.findViewById(R.id.txtCompanyNo);
				v.setTag(holder);
			}
			else
				holder = (ViewHolder) v.getTag();
			if (position != -1)
			{
				// The code column shows the supplier name and the description column shows the
				// location.
				holder.txtCode.setText(theList.get(position).supplierName);
				holder.txtDesc.setText(theList.get(position).location);
				holder.txtCompanyNo.setText(theList.get(position).companyNo.toString());
			}
			return v;
		}
	}


	@Override
	public void afterTextChanged(Editable s)
	{}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{}


	/**
	 * Builds a message carrying the supplier code version currently held.
	 * 
	 */
	private void checkSupplierVersion()
	{
		try
		{
			SupplierCodeVersion scv;
			// The first stored version row is used; when the table is empty, a fresh
			// SupplierCodeVersion is created and marked new with setNew.
			List<SupplierCodeVersion> ds = getHelper().getCachedDao(SupplierCodeVersion.class).queryForAll();
			if (ds.size() == 0)
			{
				scv = new SupplierCodeVersion();
				scv.setNew();
			}
			else
				scv = ds.get(0);
			// Addressed to the server's requisitions service; the type comes from the version
			// object and the body holds the version id.
			Message message = createMessage(ToUser.SERVER, ToDestination.REQS_SERVICE);
			message.setType(scv.getMessageName());
			// Write the version held
			message.writeInt(scv.id);
		}
		catch (Exception e)
		{
			// Any failure while reading versions or building the message is only logged, so the
			// lookup screen still opens.
			Log.e("StdActivity", e.getMessage(), e);
		}
	}

}
