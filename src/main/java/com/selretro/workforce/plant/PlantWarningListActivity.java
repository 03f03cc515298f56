/*
 * Shows the plant items on a job that carry a health or condition warning and lets the user accept
 * them, which sends the warnings to the server's jobs service and returns RESULT_OK. onResume
 * first calls hasNoWarnings, which also decides whether the job uses work items; with no warnings
 * the activity closes with success at once, otherwise refresh loads the plant list into the
 * adapter and clears the search. The adapter filters by category, code description, plant
 * description or location, and sendWarnings builds one Warning per plant and posts them as one XML
 * message.
 */
package com.selretro.workforce.plant;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.SearchView;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.plant.JobPlantItem;
import com.selretro.workforce.entities.plant.PlantItem;
import com.selretro.workforce.entities.plant.Warning;
import com.selretro.workforce.entities.plant.WarningList;
import com.selretro.workforce.entities.plant.WorkItem;
import com.selretro.workforce.entities.plant.staticcodes.IWarningCode;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows the warnings on the plant for a job
 */
public class PlantWarningListActivity extends StdActivity implements Refresh, Searchable {

    private final String TAG = this.getClass().getSimpleName();

    protected ListView listView;
    private PlantWarningListAdapter mAdapter;
    private SearchView mSearchView;
    private int mJobId;
    /**
     * Set only by hasNoWarnings, which onResume calls before refresh, so getSearchResults and
     * sendWarnings see the right source; nothing sets it back to false.
     */
    private boolean mUsingWorkItems = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plant_warning_list);

        Bundle extras = getIntent().getExtras();
        mJobId = extras.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");

        // Starts empty; refresh fills it from onResume.
        mAdapter = new PlantWarningListAdapter(this, new ArrayList<PlantItem>());

        listView = (ListView) findViewById(R.id.listView1);
        listView.setAdapter(mAdapter);

        mSearchView = (SearchView) findViewById(R.id.searchView);
        mSearchView.setSearchable(this);

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finishes without setResult, so the caller gets the default RESULT_CANCELED.
                finish();
            }
        });

        Button btnAccept = (Button) findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sending comes first; if sendWarnings throws, the activity neither sets RESULT_OK
                // nor finishes.
                sendWarnings();
                setResult(RESULT_OK);
                finish();
            }
        });

        setBackButtonAndTitle(R.string.plant_warnings);
    }

    @Override
    public void onResume() {
        super.onResume();

        // hasNoWarnings must run first because it sets mUsingWorkItems, which refresh and the
        // accept button rely on.
        if (hasNoWarnings()) {
            setResult(RESULT_OK);
            finish();
        } else {
            refresh();
        }
    }

    public void refresh() {
        List<PlantItem> list = getSearchResults();
        mAdapter.setSearchArrayList(list);
        // Clearing the search after loading keeps the shown list in step with the freshly loaded
        // data.
        mSearchView.clearSearch();
        setTheTitle();
    }

    /**
     * Get all the plant items with warnings on this job.
     */
    protected List<PlantItem> getSearchResults() {

        // Uses the same source as sendWarnings, so the plants listed are the plants whose warnings
        // get sent.
        List<PlantItem> result = mUsingWorkItems
                ? WorkItem.getAllWarningsOnPlant(getHelper(), mJobId)
                : JobPlantItem.getAllWarningsOnPlant(getHelper(), mJobId);

        return result;
    }

    private boolean hasNoWarnings() {
        int n;

        // This side effect fixes the data source for the rest of the activity.
        if (WorkItem.countWorkItems(getHelper(), mJobId) > 0) {
            mUsingWorkItems = true;
        }

        // Look for Health, then Condition warnings
        if (mUsingWorkItems) {
            // Health warnings are counted first and conditions only when there are none, since any
            // non-zero count is enough; example: 0 health and 2 condition gives n = 2, so the list
            // is shown.
            n = WorkItem.countWarningsOnHealth(getHelper(), mJobId);
            if (n == 0) {
                n = WorkItem.countWarningsOnConditions(getHelper(), mJobId);
            }
        } else {
            n = JobPlantItem.countWarningsOnHealth(getHelper(), mJobId);
            if (n == 0) {
                n = JobPlantItem.countWarningsOnConditions(getHelper(), mJobId);
            }
        }

        return (n == 0);
    }

    /**
     * Send warnings to the server.
     */
    private void sendWarnings() {
        // Local time with no zone, laid out as year-month-day, a literal T, then hours, minutes
        // and seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        // Job details and the plant list are both read inside the try, so any lookup failure ends
        // up in the catch below.
        try {
            // Get the job details
            JobDetails jobDetails = JobDetails.findForId(getHelper(), mJobId);

            // Get the Plant Items
            List<PlantItem> list = mUsingWorkItems
                    ? WorkItem.getAllWarningsOnPlant(getHelper(), mJobId)
                    : JobPlantItem.getAllWarningsOnPlant(getHelper(), mJobId);

            // Now send the message
            WarningList warnings = new WarningList();
            // Company number and job number from the job details identify the job in the outgoing
            // message.
            warnings.compNo = jobDetails.companyNo;
            warnings.taskRef = jobDetails.jobNo;
            warnings.warnDate = sdf.format(new Date());

            // The list is re-queried rather than taken from the adapter, so every warned plant is
            // sent even while a search hides some rows.
            for (PlantItem plant : list) {
                Warning w = new Warning();
                w.plantRef = plant.plantRef;

                // A health code takes precedence, so a plant with both codes is sent as a health
                // warning; with neither, the Warning carries only plantRef.
                if (plant.loadedHCode != null) {
                    w.warningCode = plant.loadedHCode.code;
                    w.warningText = plant.loadedHCode.description;
                    w.codeType = IWarningCode.CodeType.getValue(IWarningCode.CodeType.HEALTH);
                } else if (plant.loadedCCode != null) {
                    w.warningCode = plant.loadedCCode.code;
                    w.warningText = plant.loadedCCode.description;
                    w.codeType = IWarningCode.CodeType.getValue(IWarningCode.CodeType.CONDITION);
                }

                warnings.warnings.add(w);
            }

            Message message = createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
            message.setType("PLANT_ITEM_WARNINGS_ACCEPTED");

            // The payload is written with its byte length first, so the reader knows how many
            // bytes of XML follow.
            byte[] payload = XMLMarshaller.toXML(warnings);
            message.writeInt(payload.length);
            message.writeBytes(payload);

            sendMessage(message);
        } catch (Exception e) {
            // Any failure, checked or not, is rethrown unchecked and leaves the accept click
            // before setResult.
            throw new RuntimeException(e);
        }
    }

    /**
     * Apply a filter to this list.
     */
    public void filter(CharSequence filter) {
        // Called by SearchView through Searchable; publishResults then updates the rows and the
        // subtitle count.
        mAdapter.getFilter().filter(filter);
    }


    public void setTheTitle() {
        // Counts the shown rows; for example 3 matches appends " (3)" to the plant_warnings
        // string.
        int n = mAdapter.getCount();
        String format;
        String postfix = " (" + n + ")";

        format = getString(R.string.plant_warnings) + postfix;
        setSubTitle(format);
    }

    /**
     * Adapter for the plant warning list
     */
    public class PlantWarningListAdapter extends BaseAdapter implements Filterable {
        /**
         * theList backs getCount, getItem and getView and is replaced by each filter result;
         * originalList is the full list searches run against.
         */
        protected List<PlantItem> theList;
        protected List<PlantItem> originalList;
        private LayoutInflater mInflater;
        private Filter mFilter;

        public PlantWarningListAdapter(Context context, List<PlantItem> objects) {
            mInflater = LayoutInflater.from(context);
            this.theList = objects;
        }


        @Override
        public Filter getFilter() {
            if (mFilter != null) return mFilter;
            Filter filter = new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    theList = (List<PlantItem>) results.values; // has the filtered values
                    if (theList == null) theList = new ArrayList<PlantItem>();    // If nothing, ensure have somthing.
                    notifyDataSetChanged();  // notifies the data with new filtered values
                    setTheTitle();            // Number of items in list has changed
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
                    List<PlantItem> FilteredArrList = new ArrayList<PlantItem>();

                    if (originalList == null) {
                        // originalList is rebuilt lazily: setSearchArrayList clears it, and the
                        // first search after a refresh copies the list that was then shown.
                        originalList = new ArrayList<PlantItem>(theList); // saves the original data in originalList
                    }

                    /********
                     *
                     *  If constraint(CharSequence that is received) is null returns the originalList(Original) values
                     *  else does the Filtering and returns FilteredArrList(Filtered)
                     *
                     ********/
                    if (constraint == null || constraint.length() == 0) {

                        // set the Original result to return
                        results.count = originalList.size();
                        results.values = originalList;
                    } else {
                        constraint = constraint.toString().toLowerCase();
                        // Filtering runs over originalList, so each new search starts from the
                        // full list.
                        for (int i = 0; i < originalList.size(); i++) {
                            boolean isOk = false;
                            PlantItem aPlantItem = originalList.get(i);
                            String aValue;

                            // Perform any field filtering here.
                            do {
                                // A plant with a condition code matches only on "Condition" or its
                                // code description, one with a health code likewise on "Health &
                                // Safety" or its description, and one with neither on its
                                // description or location1; example: "cond" matches every
                                // condition warning.
                                if (aPlantItem.loadedCCode != null) {
                                    // First get category
                                    aValue = "Condition";
                                    if (aValue.toLowerCase().contains(constraint)) {
                                        isOk = true;
                                        break;
                                    }

                                    aValue= aPlantItem.loadedCCode.description;
                                    if (aValue.toLowerCase().contains(constraint)) {
                                        isOk = true;
                                        break;
                                    }
                                } else if (aPlantItem.loadedHCode != null) {
                                    // First get category
                                    aValue = "Health & Safety";
                                    if (aValue.toLowerCase().contains(constraint)) {
                                        isOk = true;
                                        break;
                                    }

                                    aValue= aPlantItem.loadedHCode.description;
                                    if (aValue.toLowerCase().contains(constraint)) {
                                        isOk = true;
                                        break;
                                    }
                                } else {
                                    aValue = aPlantItem.description;
                                    if (aValue.toLowerCase().contains(constraint)) {
                                        isOk = true;
                                        break;
                                    }

                                    aValue = aPlantItem.location1;
                                    if (aValue.toLowerCase().contains(constraint)) {
                                        isOk = true;
                                        break;
                                    }
                                }
                            } while (false);

                            if (isOk) FilteredArrList.add(aPlantItem);
                            // count and values are set inside the loop, so with an empty originalList
                            // both stay unset and publishResults falls back to an empty list.
                            results.count = FilteredArrList.size();
                            results.values = FilteredArrList;
                        }
                    }
                    return results;
                }
            };

            mFilter = filter;
            return filter;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                // A row is inflated only when the ListView has no view to recycle; the holder
                // stored as its tag saves repeated findViewById calls.
                convertView = mInflater.inflate(R.layout.plant_warning_list_row, null);
                holder = new ViewHolder();
                holder.txt1 = (TextView) convertView.findViewById(R.id.txt1);
                holder.txt2 = (TextView) convertView.findViewById(R.id.txt2);
                holder.txt3 = (TextView) convertView.findViewById(R.id.txt3);
                holder.txt4 = (TextView) convertView.findViewById(R.id.txt4);
                holder.imgHealth = (ImageView) convertView.findViewById(R.id.imageHealth);
                convertView.setTag(holder);
            } else {
                // Get hold of the ViewHolder View
                holder = (ViewHolder) convertView.getTag();
            }

            if (position != -1) {
                PlantItem aPlantItem = theList.get(position);

                // A plant with both codes shows as Condition here, while sendWarnings sends it as
                // a health warning and imgHealth still appears because it checks only loadedHCode.
                if (aPlantItem.loadedCCode != null) {
                    holder.txt1.setText("Condition");
                } else if (aPlantItem.loadedHCode != null) {
                    holder.txt1.setText("Health & Safety");
                }

                if (aPlantItem.loadedCCode != null) {
                    holder.txt2.setText(aPlantItem.loadedCCode.description);
                } else if (aPlantItem.loadedHCode != null) {
                    holder.txt2.setText( aPlantItem.loadedHCode.description);
                }
                holder.txt3.setText(aPlantItem.description);
                holder.txt4.setText(aPlantItem.location1);
                // INVISIBLE rather than GONE keeps the icon's space so rows stay aligned.
                holder.imgHealth.setVisibility(aPlantItem.loadedHCode != null ? View.VISIBLE : View.INVISIBLE);
            }

            return convertView;
        }

        public void setSearchArrayList(List<PlantItem> aPlantItemList) {
            theList = aPlantItemList;
            // Cleared rather than copied, so the next performFiltering takes its snapshot from
            // this list.
            originalList = null;
            notifyDataSetChanged();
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
            // Positions double as ids, since rows have no stable id of their own.
            return position;
        }
    }

    /**
     * Caches one row's views; getView stores it as the row's tag.
     */
    private static class ViewHolder {
        TextView txt1;
        TextView txt2;
        TextView txt3;
        TextView txt4;
        ImageView imgHealth;
    }
}
