/*
 * Shows a searchable two-column list of codes and descriptions and returns the row the user taps
 * to the caller. onCreate reads a table name, two column names, a CSV name and a field id from the
 * launching intent. onResume then loads the CSV text stored in a form detail code record, splits
 * each line into two columns with tokeniser and hands the rows to the adapter. Text typed in the
 * search view reaches the adapter's Filter through filter, which narrows a snapshot of the rows
 * and updates the subtitle count. Tapping a row returns the field id and a "code - description"
 * string with RESULT_OK.
 */
package com.selretro.workforce.form;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.workforce.AbstractListAdapter;
import com.selretro.workforce.R;
import com.selretro.workforce.SearchView;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

public class LookupFieldActivity  extends StdActivity  implements Searchable {
    private static final String TAG = LookupFieldActivity.class.getSimpleName();

    private FormDatabaseHelper dbHelper;

    private String tableName = null;
    private String col1Name = null;
    private String col2Name = null;
    private String csvFileName = null;
    private List<String[]> mCSVResults;
    private int mLookupFieldId;

    private ListView mListView;
    private LookupFieldAdapter mAdapter;
    private SearchView mSearchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lookup_view);

        // get all passed in
        dbHelper = new FormDatabaseHelper(this);
        Bundle extras = getIntent().getExtras();
        tableName = extras.getString("com.selretro.workforce.intent.extra.EXTRA_FORM_LOOKUP_FIELD_TABLE");
        tableName = tableName.toLowerCase();
        col1Name = extras.getString("com.selretro.workforce.intent.extra.EXTRA_FORM_LOOKUP_FIELD_COL1");
        // Column names have spaces turned into underscores and are lowercased, e.g. "Part No"
        // becomes "part_no".
        col1Name = col1Name.replace(' ', '_').toLowerCase();
        col2Name = extras.getString("com.selretro.workforce.intent.extra.EXTRA_FORM_LOOKUP_FIELD_COL2");
        col2Name = col2Name.replace(' ', '_').toLowerCase();
        csvFileName = extras.getString("com.selretro.workforce.intent.extra.EXTRA_FORM_LOOKUP_FIELD_CSV");

        // An empty CSV name counts as none, so onResume takes the checkTable branch instead of
        // loading rows.
        if(csvFileName.equals(""))
            csvFileName = null;
        if(csvFileName != null){
            // A name without a .csv suffix, in any case, gets ".CSV" appended and is then
            // lowercased as a whole, so "Parts" becomes "parts.csv". A name already ending in
            // ".csv" or ".CSV" keeps its case here, but loadBytesFromFormDetailCode lowercases it
            // before the lookup anyway.
            if(!csvFileName.toUpperCase().endsWith(".CSV")){
                csvFileName += ".CSV";
                csvFileName = csvFileName.toLowerCase();
            }
        }
        // Id of the form field being filled. It is only echoed back in the result so the caller
        // knows which field the selection belongs to.
        mLookupFieldId = extras.getInt("com.selretro.workforce.intent.extra.EXTRA_FORM_LOOKUP_FIELD_ID");

        mAdapter = new LookupFieldAdapter(this, this);
        mListView = findViewById(R.id.listView1);
        mListView.setAdapter(mAdapter);
        // The position refers to the list as currently filtered, so addSelection reads the row the
        // user sees, not an index into the full list.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                addSelection(position);
            }
        });

        mSearchView = findViewById(R.id.searchView);
        mSearchView.setSearchable(this);
        setBackButtonAndTitle(R.string.form_lookup_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (csvFileName != null){
            // Rows are parsed only once per activity instance, so later resumes keep the existing
            // rows and any active filter.
            if(mCSVResults == null) {
                byte fileBytes[] = loadBytesFromFormDetailCode(csvFileName);
                // With no matching form detail code the list stays empty and the subtitle is never
                // set.
                if (fileBytes == null) {
                    return;
                }
                mCSVResults = tokeniser(',', 2, fileBytes);
                mAdapter.setSearchArrayList(mCSVResults);
                // Called after the adapter receives the rows, so the count it reads includes them.
                setTheTitle();
            }
        }
        else{
            checkTable();
        }
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null)
            dbHelper.close();

        dbHelper = null;

        super.onDestroy();
    }
    private void addSelection(int position) {

        // Each item is a two-element array from tokeniser, and the returned text joins both
        // values, so {"A1","Pump"} gives "A1 - Pump".
        String[] record = (String[]) mListView.getItemAtPosition(position);
        Bundle bundle = new Bundle();
        bundle.putInt("com.selretro.workforce.intent.extra.EXTRA_FORM_LOOKUP_FIELD_ID", mLookupFieldId);
        bundle.putString("com.selretro.workforce.intent.extra.EXTRA_FORM_LOOKUP_FIELD_RETURN1", String.format("%s - %s", record[0], record[1]));
        Intent mIntent = new Intent();
        mIntent.putExtras(bundle);

        setResult(RESULT_OK, mIntent);
        finish();
    }

    @Override
    public void filter(CharSequence sequence) {
        mAdapter.getFilter().filter(sequence);
    }

    @Override
    public void setTheTitle() {
        // The count is the number of rows that passed the current filter, so the subtitle shrinks
        // and grows as the search changes.
        int count = mAdapter.getCount();
        setSubTitle(getString(R.string.form_lookup_title) + " (" + count + ")");
    }

    @Override
    public void refresh() {
        // Clearing the search box does not re-filter on its own. In CSV mode the empty-string
        // filter brings back the full snapshot.
        mSearchView.clearSearch();
        if (csvFileName != null)
            mAdapter.getFilter().filter("");
    }

    private boolean tableExists() {
        String sqlCheckTableExists = "select name from sqlite_master where type = 'table' and name = ?";
        Cursor cursor = null;

        try {
            cursor = dbHelper.getReadableDatabase().rawQuery(sqlCheckTableExists, new String[]{tableName});

            if (cursor != null && cursor.moveToFirst())
                return true;

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return false;
    }

    private void createTable() {
        String createSQL = "CREATE TABLE " + tableName + " (" + col1Name + " TEXT DEFAULT NULL, " + col2Name + " TEXT, PRIMARY KEY(" + col1Name + "))";
        dbHelper.getWritableDatabase().execSQL(createSQL);
    }

    private void insertData() {

        byte fileBytes[] = loadBytesFromFormDetailCode(csvFileName);

        if(fileBytes==null)
            return;

        List<String[]> results = tokeniser(',', 2, fileBytes);
        String sqlQuery = "INSERT INTO " + tableName + " (" + col1Name + "," + col2Name + ") VALUES(?, ?)";
        SQLiteStatement stmt = null;

        try {
            stmt = dbHelper.getWritableDatabase().compileStatement(sqlQuery);

            for (String[] row : results) {
                stmt.clearBindings();
                stmt.bindString(1, row[0]);
                stmt.bindString(2, row[1]);
                stmt.executeInsert();
            }
        } finally {
            if (stmt != null)
                stmt.close();
        }

    }

    private List<String[]> getSearchResults(String sql) {

        List<String[]> results = new ArrayList<String[]>();
        Cursor cursor = null;

        try {
            cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    results.add(new String[]{cursor.getString(0), cursor.getString(1)});
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return results;
    }

    /** Load form detail code bytes by formTitle */
    private byte[] loadBytesFromFormDetailCode(String formTitle) {

        if(formTitle == null)
            return null;
        // The stored CSV text is read from the found record's formXml bytes. The name is looked up
        // in lowercase, so the case the caller passed does not matter.
        FormDetailCode code= FormDetailCode.findForFormTitleFull(getHelper(), formTitle.toLowerCase());
        if (code!=null)
           return code.formXml;
        return null;
    }

    /**
     * Splits the text line by line into arrays of exactly noOfTokens strings. A double quote
     * toggles quoted mode and is dropped, so a separator inside quotes stays part of the value.
     * Slots with no value stay null, and anything after the last slot is filled is discarded.
     */
    public List<String[]> tokeniser(char separator, int noOfTokens, byte fileBytes[])
    /* Returns a List of Strings[] used if we know how many columns in source file */
    {
        List<String[]> tokens = new ArrayList<String[]>();

        InputStream fileStream = null;
        String nextLine;
        try {
            // InputStreamReader decodes the bytes with the platform default charset.
            fileStream = new ByteArrayInputStream(fileBytes);
            LineNumberReader sourceFile = new LineNumberReader(new BufferedReader(
                    new InputStreamReader(fileStream)));
            // Every line adds one array, empty lines included, so an empty line gives {"", null}.
            while ((nextLine = sourceFile.readLine()) != null) {
                String[] columnsA = new String[noOfTokens];
                String holding = "";
                boolean quoted = false;
                int charc = 0;
                int columnc = 0;
                while (charc < nextLine.length()) {
                    char charcd = nextLine.charAt(charc);
                    // Character 34 is the double quote. It only flips quoted mode and is never
                    // copied into a value.
                    if (charcd == (char) 34) {
                        quoted = !quoted;
                    } else {
                        if (quoted) {
                            holding += charcd;
                        } else if (charcd == separator) {
                            columnsA[columnc] = holding;
                            columnc++;
                            holding = "";
                        } else {
                            holding += charcd;
                        }
                    }
                    charc++;
                    // Checked after every character, so a line with more separators than columns
                    // stops here instead of writing past the array. With two columns, A1,"Pump,
                    // large",x yields {"A1","Pump, large"} and drops x.
                    if (columnc >= noOfTokens) {
                        break;
                    }
                }
                // there might be one last one
                if (columnc < noOfTokens) {
                    columnsA[columnc] = holding;
                }
                tokens.add(columnsA);
            }
        } catch (IOException e) {
            Log.e(TAG, "Problem reading CSV file", e);
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
        return tokens;
    }

    public void checkTable(){
    }

    /**
     * Keeps the displayed rows in the base class's theList. Once filtering starts it also keeps a
     * full copy in originalList, and every search runs against that copy.
     */
    private class LookupFieldAdapter extends AbstractListAdapter<String[]> implements Filterable {
        protected List<String[]> originalList;

        private Searchable mSearchable;

        public LookupFieldAdapter(Context context, Searchable listener) {
            super(context, new ArrayList<String[]>());
            mSearchable = listener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Row views are inflated once and then reused. The two text views are cached in a
            // ViewHolder tag so they are not looked up again.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.lookup_list, null);

                viewHolder = new ViewHolder();
                viewHolder.txtCode = convertView.findViewById(R.id.txtCode);
                viewHolder.txtDesc = convertView.findViewById(R.id.txtDesc);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (position != -1) {
                viewHolder.txtCode.setText(theList.get(position)[0]);
                viewHolder.txtDesc.setText(theList.get(position)[1]);
            }

            return convertView;
        }

        private Filter mFilter;

        @Override
        public Filter getFilter() {
            // One Filter is created on first use and reused for every later filter call.
            if (mFilter != null) return mFilter;
            return mFilter = new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    theList = (List<String[]>) results.values;
                    // Values are null when a non-empty search runs over an empty snapshot, because
                    // the loop never assigns them. An empty list is used instead.
                    if (theList == null)
                        theList = new ArrayList<String[]>();
                    notifyDataSetChanged();
                    mSearchable.setTheTitle();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults result = new FilterResults();
                    ArrayList<String[]> valuesFiltered = new ArrayList<String[]>();

                    // The snapshot is taken from theList on the first filter only. Later calls
                    // replace theList with filtered results but leave the snapshot whole, so
                    // widening or clearing the search can bring rows back.
                    if (originalList == null)
                        originalList = new ArrayList<String[]>(theList);

                    if (constraint != null && constraint.length() != 0) {
                        String filterValue = constraint.toString().toLowerCase();

                        // The loop walks originalList, so both narrowing and widening the search
                        // cover the full list.
                        for (int x = 0; x < originalList.size(); x++) {
                            String[] entry = originalList.get(x);

                            // matches on start of string
                            if (entry[0].toLowerCase().startsWith(filterValue.toString())) {
                                valuesFiltered.add(entry);
                                // OK if contains - for desc only
                            }
                            else if (entry[1] != null && entry[1].toLowerCase().contains(filterValue)) {
                                valuesFiltered.add(entry);
                            }
                            result.count = valuesFiltered.size();
                            result.values = valuesFiltered;
                        }

                    } else {
                        result.count = originalList.size();
                        // An empty or null constraint returns the snapshot itself, which restores
                        // every row.
                        result.values = originalList;
                    }

                    return result;
                }
            };
        }
    }

    private static class ViewHolder {
        TextView txtCode;
        TextView txtDesc;
    }

}
