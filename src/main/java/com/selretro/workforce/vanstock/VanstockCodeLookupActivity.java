/*
 * Shows a searchable list of vanstock codes and opens the entry edit screen for the code the user
 * taps. Each keystroke in the code or description field, the Go button and every resume call
 * refresh, which reads both fields, queries the matching codes and swaps them into the adapter.
 * Tapping a row sends the code id and the current vanstock's id to VanstockEntryEditActivity. The
 * vanstock is loaded once in onCreate and must exist before any row is tapped, because the click
 * handler reads its id.
 */
package com.selretro.workforce.vanstock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.selretro.workforce.entities.vanstock.Vanstock;
import com.selretro.workforce.entities.vanstock.VanstockEntry;
import com.selretro.workforce.entities.vanstock.staticcodes.VanstockCode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks up a vanstock code from the list of codes filtered by code prefix and description.
 *
 */
public class VanstockCodeLookupActivity extends StdActivity implements Refresh, TextWatcher {

    /**
     * The adapter starts with an empty list and gets its rows only through refresh.
     */
    private VanstockCodeLookupAdapter mAdapter;
    private ListView mListView;
    private EditText mEdtCode;
    private EditText mEdtDesc;
    private Vanstock mVanstock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.code_lookup_view);
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        // Bundle.getInt returns 0 when the key is missing, so a caller that omits the extra looks
        // up vanstock id 0.
        Integer vanstockId = extras.getInt("com.selretro.workforce.intent.extra.VANSTOCK_ID");
        mEdtCode = (EditText) findViewById(R.id.edtCodeStarts);
        // Both fields share this activity as their TextWatcher, so a change in either one re-runs
        // the same combined query.
        mEdtCode.addTextChangedListener(this);
        mEdtDesc = (EditText) findViewById(R.id.edtDescContains);
        mEdtDesc.addTextChangedListener(this);
        Button btnGo = (Button) findViewById(R.id.btnGo);
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the same query that typing already triggers, for the current contents of
                // both fields.
                refresh();
            }
        });
        // Must be loaded before any row click, since the click handler passes mVanstock.id on.
        mVanstock = Vanstock.findForId(getHelper(), vanstockId);
        mAdapter = new VanstockCodeLookupAdapter(this);
        mListView = (ListView) findViewById(R.id.listView1);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read back through the ListView; the null check skips the launch when
                // no code comes back.
                VanstockCode vc = (VanstockCode) mListView.getItemAtPosition(position);
                if (vc != null) {
                    Intent intent = new Intent(VanstockCodeLookupActivity.this, VanstockEntryEditActivity.class);
                    // No VANSTOCK_ENTRY_ID extra is sent, so the edit screen falls back to -1 and
                    // builds a new entry from this code's code and description.
                    intent.putExtra("com.selretro.workforce.intent.extra.VANSTOCK_CODE_ID", vc.id);
                    intent.putExtra("com.selretro.workforce.intent.extra.VANSTOCK_ID", mVanstock.id);
                    intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.item_lookup));
                    startActivity(intent);
                }
            }
        });
        setBackButtonAndTitle(R.string.item_lookup);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Queries the database once per text change, so typing "ab" runs two lookups, one for "a"
        // and one for "ab".
        refresh();
    }

    private final static int ADD_ENTRY = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == ADD_ENTRY) {
                Bundle bundle = data.getExtras();
                if (bundle == null) return;
                int codeId = bundle.getInt("id");
                String qty = bundle.getString("qty");
                VanstockCode vanstockCode = VanstockCode.findForId(getHelper(), codeId);
                VanstockEntry vanstockEntry = new VanstockEntry();
                vanstockEntry.code = vanstockCode.code;
                vanstockEntry.description = vanstockCode.description;
                vanstockEntry.vanstock = mVanstock;
                vanstockEntry.quantity = new BigDecimal(qty).setScale(2, RoundingMode.HALF_UP);
                vanstockEntry.create(getHelper());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the list on first show, because the adapter is empty until now, and re-runs the
        // query with the current filters after returning from the edit screen.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private List<VanstockCode> getSearchResults() {
        // Both filters are trimmed, so " AB " searches the same as "AB".
        String codeStarts = mEdtCode.getText().toString().trim();
        String descContains = mEdtDesc.getText().toString().trim();
        return VanstockCode.findWithFilter(getHelper(), codeStarts, descContains);
    }

    public void refresh() {
        List<VanstockCode> results = getSearchResults();
        // Replaces the adapter's whole row list with the new results.
        mAdapter.setSearchArrayList(results);
    }

    /**
     * Uses theList and mInflater from AbstractListAdapter; rows show only the code and
     * description.
     */
    private class VanstockCodeLookupAdapter extends AbstractListAdapter<VanstockCode> {

        public VanstockCodeLookupAdapter(Context context) {
            super(context, new ArrayList<VanstockCode>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Only a new row is inflated and given a holder; a recycled row reuses the holder in
            // its tag and skips the findViewById calls.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.code_lookup_list, null);
                holder = new ViewHolder();
                holder.txtCode = (TextView) convertView.findViewById(R.id.txtCode);
                holder.txtDesc = (TextView) convertView.findViewById(R.id.txtDesc);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position != -1) {
                holder.txtCode.setText(theList.get(position).code);
                holder.txtDesc.setText(theList.get(position).description);
            }
            return convertView;
        }

    }

    private static class ViewHolder {
        TextView txtCode;
        TextView txtDesc;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // not used
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // not used
    }

}
