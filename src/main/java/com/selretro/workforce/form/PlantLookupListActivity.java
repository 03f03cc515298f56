package com.selretro.workforce.form;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.DataUpdateBroadcastReceiver;
import com.selretro.workforce.MenuBuilder;
import com.selretro.workforce.MenuData;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.SearchView;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.plant.JobPlantItem;
import com.selretro.workforce.entities.plant.PlantItem;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists plant items for the job's site, or only those allocated to the job, and returns the chosen
 * item's id to the caller as the PLANT_ITEM_ID extra.
 */
public class PlantLookupListActivity extends StdActivity implements Refresh, Searchable {

    protected ListView listView;
    private PlantListAdapter mAdapter;
    private SearchView mSearchView;
    private DataUpdateBroadcastReceiver mReceiver;
    private String mFormType;
    private JobDetails mJobDetails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plant_list_view);

        Bundle extras = getIntent().getExtras();
        // Both extras are required: a missing bundle or form type fails with a
        // NullPointerException further down.
        mFormType = extras.getString("com.selretro.workforce.intent.extra.EXTRA_FORM_TYPE");
        int jobDetailsId = extras.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");        
        // The job's site and id drive every lookup below, so this must resolve before the list or
        // a scan is used.
        mJobDetails = JobDetails.findForId(getHelper(), jobDetailsId);

        // Create the ListView
        mAdapter = new PlantListAdapter(this, new ArrayList<PlantItem>());
        listView = (ListView)findViewById(R.id.listView1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PlantItem selectedPlant = (PlantItem) listView.getItemAtPosition(position);

                if (selectedPlant != null) {
                    plantSelected(selectedPlant);
                }
            }
        });

        // Create the Search View
        mSearchView = (SearchView) findViewById(R.id.searchView);
        mSearchView.setSearchable(this);

        View btnBar = findViewById(R.id.layoutBottom);
        // The bar starts hidden so mandatory forms offer no way out except picking an item.
        btnBar.setVisibility(View.GONE);

        // Any form type containing "MANDATORY" forces a selection; all others may continue without
        // one.
        if (!mFormType.contains("MANDATORY")) {
            // We're not mandatory so display a continue button
            btnBar.setVisibility(View.VISIBLE);
            Button btnContinue = (Button) findViewById(R.id.btnSubmit);
            btnContinue.setText("Continue");

            // Continuing without a plant item passes back an id of -1
            btnContinue.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent returnIntent = new Intent();
                    // -1 is the only value that tells the caller no plant item was chosen.
                    returnIntent.putExtra("com.selretro.workforce.intent.extra.PLANT_ITEM_ID", -1);

                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
        }



        setBackButtonAndTitle(R.string.plant_list);
    }

    @Override
    protected void buildMenu() {
        List<MenuData> menuList = MenuBuilder.inflate(this, R.menu.plant_list_menu);
        // Appends to the current menu list instead of replacing it, so any items already in it are
        // kept.
        List<MenuData> tempList = mMenuAdapter.getCurrentMenuList();

        // Build this menu from the menu/plant_list_menu.xml resource and just add the Scan Request item
        for (int i = 0; i < menuList.size(); ++i) {
            MenuData menu = menuList.get(i);
            if (menu.id == R.id.itemScanRequest) {
                tempList.add(menu);
            }
        }
        mMenuAdapter.setCurrentMenuList(tempList);

        super.buildMenu();
    }

    /*
     * When our menu has been selected by the user
     */
    @Override
    protected void onMenuOptionSelected(MenuData menuData) {
        if (menuData.id == R.id.itemScanRequest) {
            findUsingBarCode();
            // Closes the sliding menu so the scanner result lands on the list, not behind the open
            // menu.
            getSlidingMenu().toggle();
        }

        super.onMenuOptionSelected(menuData);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume clears any search text and picks up changes made while paused.
        this.refresh();
        // Register the receiver
        IntentFilter iFilter = new IntentFilter("Data Update");
        mReceiver = new DataUpdateBroadcastReceiver(this);
        // From Android 13, a receiver registered at runtime must declare whether it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, iFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mReceiver, iFilter);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister the receiver
        try {
            // Throws IllegalArgumentException when the receiver is not registered; the exception
            // is swallowed so a repeated pause does not crash.
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // Probably already de-registered
        }
        mReceiver = null;
    }

    /*
     * Clears the search and reloads the list of plant items
     */
    public void refresh() {
        // The search is cleared first so the new list is not filtered by stale text.
        mSearchView.clearSearch();
        List<PlantItem> theList = getSearchResults();

        // This resets the adapter's live list and drops the filter's cached original copy.
        mAdapter.setSearchArrayList(theList);
        setTheTitle();
    }

    /*
     * function to handle what to do when a plant item is selected
     */
    private void plantSelected(PlantItem selectedPlant) {
        Intent returnIntent = new Intent();
        // The id is returned with RESULT_OK; the caller tells it apart from a "continue" only
        // because it is not -1.
        returnIntent.putExtra("com.selretro.workforce.intent.extra.PLANT_ITEM_ID", selectedPlant.id);

        setResult(RESULT_OK, returnIntent);

        finish();
    }

    /*
     * When we're called, we'll either search all plant items for the job's site or
     * just search for those plant items allocated to the active job
     */
    protected List<PlantItem> getSearchResults() {
        List<PlantItem> aList = new ArrayList<PlantItem>();

        // If we have allocated assets then we'll search those that are allocated to this job
        if (mFormType.startsWith("JOBPLANT")) {
            aList = JobPlantItem.findForJob(this.getHelper(), mJobDetails.id);
        }
        // Otherwise return all assets for this job's site
        else {
            aList = PlantItem.findForSite(this.getHelper(), mJobDetails.siteDetails.id);
        }

        return aList;
    }

    /*
     * This is called by the SearchView
     * (non-Javadoc)
     * @see com.selretro.workforce.Searchable#filter(java.lang.CharSequence)
     */
    public void filter(CharSequence cs) {
        mAdapter.getFilter().filter(cs);
    }


    /*
     * This function is required when filter is called, so that we can update the title to show
     * the new number of filtered rows
     * @see com.selretro.workforce.Searchable#setTheTitle()
     */
    public void setTheTitle() {
        // This counts the filtered rows, so the title shows "(3)" when a search leaves three
        // matches.
        int count = mAdapter.getCount();
        String theTitle = getString(R.string.plant_list) + " (" + count + ")";
        setSubTitle(theTitle);
    }

    /*
     * called when the user wishes to scan a barcode with their camera
     */
    public void findUsingBarCode() {
        // create IntentIntegrator object
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        // start scanning
        intentIntegrator.initiateScan();
    }

    /*
     * If scanning, then will handle when the user has selected a barcode
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Check if requestCode is IntentIntegrator.REQUEST_CODE
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // Check if resultCode is RESULT_OK
            if (resultCode == RESULT_OK) {
                // Get the scan result
                Bundle bundle = intent.getExtras();
                // The bundle can be null even with RESULT_OK, so it is checked before reading
                // SCAN_RESULT.
                if (bundle != null) {
                    String scanResult = bundle.getString("SCAN_RESULT");
                    onScanCode(scanResult);
                }
            }
        }
    }

    /*
     * A tag has been scanned, if there are more than one plant items with the same tag, will use as a search,
     * otherwise the single plant item is selected
     */
    private void onScanCode(String scan) {
        // The scan is matched against serial numbers within this job's site only, ignoring the
        // job-plant mode.
        List<PlantItem> pList = PlantItem.findForSiteAndSerialNumber(getHelper(),
                mJobDetails.siteDetails.id,
                scan);
        if (pList.size() > 0) {
            // One exact hit is returned at once; several hits become search text so the user can
            // choose between them.
            if (pList.size() == 1) {
                plantSelected(pList.get(0));
            }
            else {
                // Setting the text goes through the search view, which filters the list on every
                // field, not just serial number.
                mSearchView.setSearchText(scan);
            }
        }
        else {
            Context context = this;
            CharSequence text = String.format("Unable to find asset item with serial number %s.", scan);
            int duration = Toast.LENGTH_SHORT;
            CustomToast toast = CustomToast.makeTextKeepCase(context, text, duration);
            toast.show();
        }
    }


    /*
     * Need a listAdapter to honour updates to the plant items.  The only tricky part is that in order
     * to make use of the supplied search view, we need to honour the filter as well
     */
    public class PlantListAdapter extends BaseAdapter implements Filterable {
        /**
         * Adapter with two lists: theList is what is shown and originalList is the unfiltered
         * source for filtering.
         */
        private LayoutInflater mInflater;

        protected List<PlantItem> originalList;
        protected List<PlantItem> theList;


        public PlantListAdapter(Context context, List<PlantItem> data) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
            theList = data;
        }

        private Filter mFilter;

        @Override
        public Filter getFilter() {
            if (mFilter != null) return mFilter;
            return mFilter = new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // A null result becomes an empty list so that getCount and getView never see
                    // null.
                    theList = (List<PlantItem>) results.values;
                    if (theList == null) {
                        theList = new ArrayList<PlantItem>();
                    }
                    PlantListAdapter.this.notifyDataSetChanged();
                    // The title is refreshed here because filtering finishes asynchronously, after
                    // filter() has returned.
                    setTheTitle();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<PlantItem> tempList = new ArrayList<PlantItem>();

                    // The source is copied on the first filter after each call to
                    // setSearchArrayList.
                    if (originalList == null) {
                        originalList = new ArrayList<PlantItem>(theList);
                    }

                    // Do the actual search in our list of plant items
                    if (constraint != null && constraint.length() != 0) {
                        // Build a search for specific column matches
                        String theSearch = constraint.toString().toLowerCase();
                        for (int i = 0; i < originalList.size(); ++i) {
                            PlantItem thePlantItem = originalList.get(i);
                            // Each of these fields must be non-null, or filtering throws a
                            // NullPointerException.
                            if (thePlantItem.catalogNo.toLowerCase().contains(theSearch)) {
                                tempList.add(thePlantItem);
                            }
                            else if (thePlantItem.description.toLowerCase().contains(theSearch)) {
                                tempList.add(thePlantItem);
                            }
                            else if (thePlantItem.location1.toLowerCase().contains(theSearch)) {
                                tempList.add(thePlantItem);
                            }
                            else if (thePlantItem.model.toLowerCase().contains(theSearch)) {
                                tempList.add(thePlantItem);
                            }
                            else if (thePlantItem.serialNo.toLowerCase().contains(theSearch)) {
                                tempList.add(thePlantItem);
                            }

                            // Set inside the loop, so an empty original list leaves count and
                            // values unset and publishResults gets null.
                            results.count = tempList.size();
                            results.values = tempList;
                        }
                    }
                    else {
                        results.count = originalList.size();
                        results.values = originalList;
                    }

                    return results;
                }
            };
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unnecessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.plant_list_row, null);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.txt1 = (TextView) convertView.findViewById(R.id.txt1);
                holder.txt2 = (TextView) convertView.findViewById(R.id.txt2);
                holder.txt3 = (TextView) convertView.findViewById(R.id.txt3);
                holder.txt4 = (TextView) convertView.findViewById(R.id.txt4);
                holder.imgJob = (ImageView) convertView.findViewById(R.id.imageJob);
                holder.img2 = (ImageView) convertView.findViewById(R.id.imageStatus);

                convertView.setTag(holder);
            }
            else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }

            // A position of -1 binds nothing, leaving the recycled row showing its previous data.
            if (position != -1) {
                // Bind the data efficiently with the holder.
                PlantItem thePlantItem = theList.get(position);
                holder.txt1.setText(thePlantItem.catalogNo);
                holder.txt2.setText(thePlantItem.description);
                holder.txt3.setText(thePlantItem.location1);
                holder.txt4.setText(thePlantItem.model);
                holder.imgJob.setVisibility(thePlantItem.isJobPlant ? View.VISIBLE : View.GONE);
                holder.img2.setVisibility(View.VISIBLE);
                // Unlisted change states hide the status icon so a recycled row does not keep an
                // old one.
                switch (thePlantItem.getChangeState()) {
                    case EDIT:
                        holder.img2.setImageResource(R.drawable.edit);
                        break;
                    case NEW:
                        holder.img2.setImageResource(R.drawable.created);
                        break;
                    case SENT:
                        holder.img2.setImageResource(R.drawable.sent);
                        break;
                    case REMOVED:
                        holder.img2.setImageResource(R.drawable.removed);
                        break;
                    default:
                        holder.img2.setVisibility(View.GONE);
                        break;
                }
                // Asks the parent to redraw the status icon after its image or visibility changes.
                parent.invalidateDrawable(holder.img2.getDrawable());
            }

            return convertView;

        }

        /*
         * Replace the current dataset with a new one
         */
        public void setSearchArrayList(List<PlantItem> aList) {
            theList = aList;
            originalList = null;
            PlantListAdapter.this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return theList.size();
        }

        @Override
        public Object getItem(int position) {
            return theList.get(position);
        }

        @Override
        public long getItemId(int position) {

            // The position is the id, so ids change whenever the filter reorders or shrinks the
            // list.
            return position;
        }

    }

    /**
     * Used to help in row recycling ....
     */
    private static class ViewHolder {
        TextView txt1;
        TextView txt2;
        TextView txt3;
        TextView txt4;
        ImageView img2;
        ImageView imgJob;
    }


}
