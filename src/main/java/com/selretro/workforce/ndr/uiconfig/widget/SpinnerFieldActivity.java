/*
 * Full-screen picker for SpinnerField. It reads the serialized choice list and the field id from
 * the intent extras and lists each choice's code in upper case. It returns RESULT_OK with the id
 * and the tapped code, or RESULT_CANCELED on back. A SearchView in the options menu feeds each
 * query to the adapter's filter, which matches choices by code or description ignoring case. The
 * first filter call snapshots the list installed in onResume, and every later search starts from
 * that snapshot.
 */
package com.selretro.workforce.ndr.uiconfig.widget;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.selretro.workforce.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SpinnerFieldActivity extends AppCompatActivity implements SearchView.OnQueryTextListener
{
    /**
     * Deserialized from the extras; its values list becomes the adapter's list in onResume.
     */
    private SpinnerList mSpinnerList;
    private ListView mListView;
    private LookupAdapter mAdapter;
    /**
     * View id of the calling SpinnerField, sent back unchanged in the result.
     */
    private int mSpinnerId;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uiconfig_spinner);

        Bundle bundle = getIntent().getExtras();
        mSpinnerId = bundle.getInt("com.selretro.workforce.intent.extra.UICONFIG_SPINNER_ID");
        mSpinnerList = (SpinnerList) bundle.getSerializable("com.selretro.workforce.intent.extra.UICONFIG_SPINNER_LIST");

        mAdapter = new LookupAdapter(this);

        mListView = (ListView) findViewById(R.id.listView1);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // getItemAtPosition reads the adapter's current, possibly filtered list, so
                // position matches the row on screen.
                SpinnerData data = ((SpinnerData) mListView.getItemAtPosition(position));
                Bundle bundle = new Bundle();
                bundle.putInt("com.selretro.workforce.intent.extra.UICONFIG_SPINNER_ID", mSpinnerId);
                bundle.putString("com.selretro.workforce.intent.extra.UICONFIG_SPINNER_CODE", data.code);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    // Search field and button support
    // Method to create/display the menu object
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.mwf_search_only_action, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // The SearchView takes this activity's searchable info, and its text events are routed to
        // the listener methods below.
        SearchView searchView = (SearchView) menu.findItem(R.id.actionSearch).getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onQueryTextChange(String newText)
    {
        // Each keystroke refilters. Returning false leaves SearchView's default handling, such as
        // suggestions, in place.
        mAdapter.getFilter().filter(newText);
        return false;
    }

    public boolean onQueryTextSubmit(String query)
    {
        // Submit filters the same way, and false lets SearchView also run its default submit
        // action.
        mAdapter.getFilter().filter(query);
        return false;
    }

    public void onBackPressed()
    {
        // Back returns a cancel result with no intent, so no code reaches the caller.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public void onResume()
    {
        super.onResume();
        // Runs on every resume and hands the adapter the deserialized list itself, not a copy.
        mAdapter.setResults(mSpinnerList.values);
    }

    /**
     * Caches a row's two text views in its tag so recycled rows skip findViewById.
     */
    private static class ViewHolder
    {
        TextView txtCode;
        TextView txtDesc;
    }

    /**
     * theList is what is shown; originalList holds the unfiltered choices once filtering has
     * started.
     */
    private class LookupAdapter extends BaseAdapter implements Filterable
    {
        protected List<SpinnerData> theList;
        protected List<SpinnerData> originalList;
        private LayoutInflater mInflater;
        private Context mContext;
        private DecimalFormat mDf = new DecimalFormat("\u00A30000.00");

        public LookupAdapter(Context context)
        {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            theList = new ArrayList<>();
        }

        /**
         * Reuses convertView when given. The code is shown upper-cased and the description text is
         * always blank.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            if(convertView == null)
            {
                convertView = mInflater.inflate(R.layout.ndr_code_lookup_row, null);

                holder = new ViewHolder();
                holder.txtCode = (TextView) convertView.findViewById(R.id.txtCode);
                holder.txtDesc = (TextView) convertView.findViewById(R.id.txtDesc);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            if(position != -1)
            {
                holder.txtCode.setText(theList.get(position).code.toUpperCase());
                holder.txtDesc.setText("");
            }

            return convertView;
        }

        /**
         * Created once in getFilter and reused for every query.
         */
        private Filter mFilter;

        public Filter getFilter()
        {
            if (mFilter != null) return mFilter;
            Filter filter = new Filter()
            {
                // Android runs this on the UI thread after performFiltering finishes in the
                // background. A null value list becomes an empty one, as when a non-empty query
                // meets an empty originalList and the loop never sets results.values.
                protected void publishResults(CharSequence constraint, FilterResults results)
                {
                    theList = (List<SpinnerData>) results.values;
                    if(theList == null)
                    {
                        theList = new ArrayList<>();
                    }
                    notifyDataSetChanged();
                }

                protected FilterResults performFiltering(CharSequence constraint)
                {
                    FilterResults results = new FilterResults();
                    List<SpinnerData> FilteredArrList = new ArrayList<>();

                    // The first call copies theList as the unfiltered source; it is never
                    // refreshed, so every query searches that snapshot.
                    if(originalList == null)
                    {
                        originalList = new ArrayList<>(theList);
                    }

                    // An empty query restores the full snapshot.
                    if(constraint == null || constraint.length() == 0)
                    {
                        results.count = originalList.size();
                        results.values = originalList;
                    }
                    else
                    {
                        // Both sides are lower-cased, so the query Ab matches the code XAB.
                        constraint = constraint.toString().toLowerCase();

                        for(int i = 0; i < originalList.size(); i++)
                        {
                            SpinnerData data = originalList.get(i);
                            // The code is tested first and desc only when it is set and the code
                            // missed, so no choice is added twice.
                            if(data.code.toLowerCase().contains(constraint))
                            {
                                FilteredArrList.add(data);
                            }
                            else if(data.desc != null && data.desc.toLowerCase().contains(constraint))
                            {
                                FilteredArrList.add(data);
                            }

                            results.count = FilteredArrList.size();
                            results.values = FilteredArrList;
                        }
                    }
                    return results;
                }
            };
            return mFilter = filter;
        }

        /**
         * Replaces the shown list without touching originalList.
         */
        public void setResults(List<SpinnerData> results)
        {
            theList = results;
            notifyDataSetChanged();
        }

        public int getCount()
        {
            return theList.size();
        }

        public Object getItem(int position)
        {
            return theList.get(position);
        }

        public long getItemId(int position)
        {
            // The position doubles as the row id.
            return position;
        }
    }
}
