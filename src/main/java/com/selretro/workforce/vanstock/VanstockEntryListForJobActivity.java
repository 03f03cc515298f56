/*
 * Shows the entries of one van stock belonging to a job, narrowed by a status spinner and a search
 * box, and reloads them on each resume or spinner change. The inherited itemClick, itemLongClick,
 * ask, addEntry and refresh do the list work. This class supplies the layout, the job and van
 * stock ids from the intent, and the findVanstock and getSearchResults lookups that tie that work
 * to this job. The van stock id can change when the original is gone and findVanstock is asked to
 * create one.
 */
package com.selretro.workforce.vanstock;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selretro.workforce.R;
import com.selretro.workforce.SearchView;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.vanstock.Vanstock;
import com.selretro.workforce.entities.vanstock.VanstockEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the van stock entries of one job's van stock, filtered by sent status; entries are added
 * through the code lookup, edited by a tap and the unsent ones submitted together.
 */
public class VanstockEntryListForJobActivity extends AbstractVanstockEntryListActivity {

    /**
     * Loaded once in onCreate; shown in the header and used to find or create the van stock.
     */
    private JobDetails mJobDetails = null;
    /**
     * Replaced when findVanstock creates a new van stock, so later lookups use the new id.
     */
    private Integer mVanstockId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Small screens get a separate layout; checkSize runs only after it is set.
        setContentView(isSmall() ? R.layout.vanstock_entries_for_job_view_small : R.layout.vanstock_entries_for_job_view);
        checkSize();

        Bundle extras = getIntent().getExtras();
        mVanstockId = extras.getInt("com.selretro.workforce.intent.extra.VANSTOCK_ID");
        mJobDetails = JobDetails.findForId(getHelper(), extras.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID"));

        TextView txtJobNo = (TextView) findViewById(R.id.txtJobNo);
        txtJobNo.setText(mJobDetails.jobNo);

        Spinner spinner = (Spinner) findViewById(R.id.spnStatus);
        // Overridden so the closed spinner's text is white; the drop-down rows keep the default
        // look.
        final ArrayAdapter<EntryFilter> spAdapter = new ArrayAdapter<EntryFilter>(this, android.R.layout.simple_spinner_item, getFilterList()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(getResources().getColor(R.color.white));
                return tv;
            }
        };
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen filter replaces mEntryFilter and the list is reloaded with it.
                mEntryFilter = spAdapter.getItem(position);
                refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mAdapter = new VanstockEntryListAdapter(this, this);
        mListView = (ListView) findViewById(R.id.listView1);
        mListView.setAdapter(mAdapter);
        // Taps and long taps are passed to the base class's handlers.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                itemClick(a, v, position, id);
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
                return itemLongClick(a, v, position, id);
            }
        });

        mSubmitView = findViewById(R.id.rlButtons);
        ((Button) findViewById(R.id.btnSubmit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ask();
            }
        });

        mSearchView = (SearchView) findViewById(R.id.searchView);
        mSearchView.setSearchable(this);

        setBackButtonAndTitle(R.string.vs_entries);
        setSubAction(new View.OnClickListener() {
            public void onClick(View v) {
                addEntry();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so entries added or edited in other screens show up.
        refresh();
    }

    /**
     * The van stock this screen was opened for; when it is gone (deleted from the van stock list)
     * and create is set, the job's van stock, made when it has none.
     */
    @Override
    protected Vanstock findVanstock(boolean create) {
        Vanstock vanstock = Vanstock.findForId(getHelper(), mVanstockId);
        if (vanstock == null && create) {
            // A replacement is made, from the job, only when create is set and the van stock has
            // disappeared.
            vanstock = Vanstock.findOrCreate(getHelper(), mJobDetails);
            // Remembering the new id keeps later refreshes on this van stock.
            mVanstockId = vanstock.id;
        }
        return vanstock;
    }

    @Override
    protected List<VanstockEntry> getSearchResults() {
        // Passes false, so listing never creates a van stock.
        Vanstock vanstock = findVanstock(false);
        if (vanstock == null) {
            // A missing van stock shows as an empty list rather than an error.
            return new ArrayList<VanstockEntry>();
        }
        // The filter's values (0 all, 1 unsent, 2 sent) are the entity's ALL, UNSENT and SENT.
        return VanstockEntry.findEntriesForJob(getHelper(), mJobDetails, vanstock, mEntryFilter.filter);
    }
}
