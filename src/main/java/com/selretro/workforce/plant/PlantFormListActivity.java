/*
 * Lists the forms required for the plant on one job, opens an unsent one in FormActivity, and
 * returns RESULT_OK once no mandatory form is left unsent. onCreate reads the job id and decides
 * once whether forms hang off work items or job plant items. onResume calls refresh, which loads
 * the forms, hands them to the adapter, clears the search and recounts the mandatory forms.
 * loadForm remembers the chosen form in mPlantForm, onActivityResult stamps and saves it when it
 * came back sent, and the next onResume reloads the list.
 */
package com.selretro.workforce.plant;

import android.content.Context;
import android.content.Intent;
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
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.SearchView;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCode;
import com.selretro.workforce.entities.plant.JobPlantItem;
import com.selretro.workforce.entities.plant.RequiredPlantForm;
import com.selretro.workforce.entities.plant.WorkItem;
import com.selretro.workforce.form.FormActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Shows the forms required for the plant on a job.
 */
public class PlantFormListActivity extends StdActivity implements Refresh, Searchable {

    private final String TAG = this.getClass().getSimpleName();

    private static final int SEND_FORM = 1;

    protected ListView mListView;
    /**
     * Holds two lists: the full list that every search runs against and the subset the ListView
     * currently shows.
     */
    private PlantFormListAdapter mAdapter;
    private SearchView mSearchView;
    private TextView mTxtMandatory;
    private Button mBtnProgress;
    /**
     * Recomputed by showProgress on each refresh; onBackPressed reports success only while it is
     * zero.
     */
    private int mMandatoryCount = 0;
    private int mJobId;
    /**
     * Chosen once in onCreate; when true, forms are found through work items, otherwise through
     * job plant items.
     */
    private boolean mUsingWorkItems = false;
    /**
     * Set by loadForm just before FormActivity starts and cleared in onActivityResult, so it holds
     * a value only while a form is open.
     */
    private RequiredPlantForm mPlantForm;        // Used to capture the selected form while working with it.

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plant_form_list);

        Bundle extras = getIntent().getExtras();
        // The caller must pass the job id in this extra; every query below is filtered by it.
        mJobId = extras.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");

        // Starts empty; onResume fills it through refresh.
        mAdapter = new PlantFormListAdapter(this, new ArrayList<RequiredPlantForm>());

        mListView = (ListView) findViewById(R.id.listView1);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Reads from the adapter's current, possibly filtered list, so pos matches the row
                // on screen; taps on submitted forms do nothing.
                RequiredPlantForm requiredForm = (RequiredPlantForm) mListView.getItemAtPosition(pos);

                if (!requiredForm.isSubmitted()) {
                    loadForm(requiredForm);
                }
            }
        });

        mSearchView = (SearchView) findViewById(R.id.searchView);
        mSearchView.setSearchable(this);
        mTxtMandatory = (TextView) findViewById(R.id.txtMandatory);

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Routes through onBackPressed so the same mandatory-count check decides the
                // result.
                onBackPressed();
            }
        });

        mBtnProgress = (Button) findViewById(R.id.btnProgress);
        mBtnProgress.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button is only visible when showProgress found every mandatory form
                // submitted, so this reports success to the caller.
                setResult(RESULT_OK);
                finish();
            }
        });

        // If we are using workitems then this is how it should work.
        if (WorkItem.countWorkItems(getHelper(), mJobId) > 0) {
            // The count is checked once here, so getSearchResults uses the same source for the
            // life of the activity.
            mUsingWorkItems = true;
        }

        setBackButtonAndTitle(R.string.plant_warnings);
    }

    @Override
    public void onBackPressed() {
        // With mandatory forms present the result stays at the Android default, RESULT_CANCELED,
        // so the caller can tell the user left without finishing them.
        if (mMandatoryCount == 0) setResult(RESULT_OK);        // Only succeed when there are no mandatory forms.
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs on return from FormActivity, after onActivityResult has saved the sent date,
        // so the list and counts pick up the change.
        refresh();

        // If we have no forms then we can silently go back to the caller
        if (mAdapter.getCount() == 0) {
            // refresh has just set the adapter to the freshly loaded list, so a zero count means
            // the job has no required forms; with nothing to fill in, the activity closes at once
            // with success.
            setResult(RESULT_OK);
            finish();
        }
    }

    public void refresh() {
        // Clearing the search after the reload keeps the shown list and count in step with the
        // reloaded data instead of a stale filter.
        List<RequiredPlantForm> list = getSearchResults();
        // setSearchArrayList also resets the adapter's unfiltered copy to this list.
        mAdapter.setSearchArrayList(list);
        mSearchView.clearSearch();

        // Counts from the full list rather than the filtered view, so the mandatory count ignores
        // any search text.
        showProgress(list);
        setTheTitle();
    }

    /**
     * Get all the list of forms, needed for this job.
     */
    protected List<RequiredPlantForm> getSearchResults() {
        List<RequiredPlantForm> result;
        result = new ArrayList<RequiredPlantForm>();

        if (mUsingWorkItems) {
            List<WorkItem> workItems = WorkItem.findForJob(getHelper(), mJobId);
            for (WorkItem workItem : workItems) {
                List<RequiredPlantForm> requiredForms;
                // Forms are looked up by work item id with the job plant id passed as null; the
                // other branch does the reverse.
                requiredForms = RequiredPlantForm.findFormsForPlant(getHelper(), null, workItem.id);
                for (RequiredPlantForm rform : requiredForms) {
                    // Attaching the owner's plant item lets getView and the filter show and match
                    // its description and location.
                    rform.plantItem = workItem.plantItem;
                }
                result.addAll(requiredForms);
            }
        } else {

            List<JobPlantItem> jobPlantItems = JobPlantItem.findJobPlantForJob(getHelper(), mJobId);
            for (JobPlantItem jobPlant : jobPlantItems) {
                List<RequiredPlantForm> requiredForms;
                requiredForms = RequiredPlantForm.findFormsForPlant(getHelper(), jobPlant.id, null);
                for (RequiredPlantForm rform : requiredForms) {
                    rform.plantItem = jobPlant.plantItem;
                }
                result.addAll(requiredForms);
            }
        }

        return result;
    }

    private void showProgress(List<RequiredPlantForm> list) {
        // moveOn starts true, so a list with no mandatory forms lets the user progress.
        boolean moveOn = true;

        mMandatoryCount = 0;

        // Count the number of mandatory forms and establish if they are all complete.
        for (RequiredPlantForm f : list) {
            if (f.isFormMandatory()) {
                mMandatoryCount++;
                if (!f.isSubmitted()) moveOn = false;
            }
        }

        // Example: 1 gives "1 Unsent mandatory form", 3 gives "3 Unsent mandatory forms"; the
        // number counts every mandatory form, sent or not.
        mTxtMandatory.setText(String.format("%d Unsent mandatory form%s", mMandatoryCount, mMandatoryCount > 1 ? "s" : ""));

        mTxtMandatory.setVisibility(mMandatoryCount > 0 ? View.VISIBLE : View.GONE);
        // Example: two mandatory forms with one unsent gives moveOn false, so the progress button
        // hides and only back or cancel remain.
        mBtnProgress.setVisibility(moveOn ? View.VISIBLE : View.GONE);
    }

    private void loadForm(RequiredPlantForm requiredForm) {
        // We need the same number for both the form required and the form we actually fill in.
        FormDetailCode formDetailCode = FormDetailCode.findForFormName(getHelper(), requiredForm.formName);
        // Without a matching FormDetailCode no form can be opened; the toast names the form and
        // mPlantForm is left as it was.
        if (formDetailCode == null) {
            String msg = "The form '%s' link to asset is not available\nPlease ask your administrator to synchronise the correct form.";
            CustomToast.makeText(this, String.format(msg, requiredForm.formName), Toast.LENGTH_LONG).show();

            return;
        }

        // Stored before the launch so onActivityResult knows which required form to mark.
        mPlantForm = requiredForm;
        int formId = formDetailCode.id;
        Intent intent = new Intent(this, FormActivity.class);
        intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJobId);
        // formDetailCode.id tells FormActivity which form to fill in.
        intent.putExtra("formId", formId);
        intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
        // Request code 2 is the case onActivityResult handles.
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 2:
                if (resultCode == RESULT_OK) {
                    Bundle extras = intent.getExtras();
                    // Only a form that FormActivity reports as sent is marked; RESULT_OK without
                    // the sent flag leaves it unsent.
                    if (extras != null && extras.getBoolean("sent")) {
                        if (mPlantForm != null) {
                            // The current time becomes the submitted date, saved through update
                            // and later shown in the row's date column.
                            mPlantForm.dateSubmitted = new Date();
                            mPlantForm.update(getHelper());
                        }
                    }
                }
                break;

            default:
                break;
        }
        // Cleared after every result, including cancels and other request codes, so a later result
        // cannot mark a stale form.
        mPlantForm = null;
    }

    /**
     * Apply a filter to this list.
     */
    public void filter(CharSequence filter) {
        // Called by SearchView through Searchable; the filter works asynchronously and
        // publishResults then updates the rows and subtitle.
        mAdapter.getFilter().filter(filter);
    }


    public void setTheTitle() {
        // Counts the shown rows, so after a search the subtitle gives the match count; for example
        // 4 matches appends " (4)" to the plant_forms string.
        int n = mAdapter.getCount();
        String format;
        String postfix = " (" + n + ")";

        format = getString(R.string.plant_forms) + postfix;
        setSubTitle(format);
    }

    /**
     * Adapter for the plant form list
     */
    public class PlantFormListAdapter extends BaseAdapter implements Filterable {
        /**
         * theList backs getCount, getItem and getView and is replaced by each filter result;
         * originalList is the full list every search starts from.
         */
        protected List<RequiredPlantForm> theList;
        protected List<RequiredPlantForm> originalList;
        private LayoutInflater mInflater;
        /**
         * The pattern gives weekday, day, short month, year and 24-hour time; the same formatter
         * is used for row display and for matching search text against sent dates.
         */
        private SimpleDateFormat mSdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm");

        public PlantFormListAdapter(Context context, List<RequiredPlantForm> objects) {
            mInflater = LayoutInflater.from(context);
            this.theList = objects;
        }


        private Filter mFilter;

        @Override
        public Filter getFilter() {
            // One Filter is created on first use and reused for every later search.
            if (mFilter != null) return mFilter;
            Filter filter = new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    theList = (List<RequiredPlantForm>) results.values; // has the filtered values
                    if (theList == null) theList = new ArrayList<RequiredPlantForm>();    // If nothing, ensure have somthing.
                    notifyDataSetChanged();  // notifies the data with new filtered values
                    setTheTitle();            // Number of items in list has changed
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
                    List<RequiredPlantForm> FilteredArrList = new ArrayList<RequiredPlantForm>();

                    // The copy is taken here only if no list has been set yet, so it stays the
                    // unfiltered list even though theList is later replaced.
                    if (originalList == null) {
                        originalList = new ArrayList<RequiredPlantForm>(theList); // saves the original data in originalList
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
                        // Both the constraint and each field are lowercased, so matching is
                        // case-insensitive: "safe" matches "Health & Safety" and "OPT" matches
                        // "Optional".
                        constraint = constraint.toString().toLowerCase();
                        // Matching runs over originalList, the full set, so each filter starts
                        // from all forms rather than the previous result.
                        for (int i = 0; i < originalList.size(); i++) {
                            boolean isOk = false;
                            RequiredPlantForm aRequiredPlantForm = originalList.get(i);
                            String aValue;

                            // Perform any field filtering here.
                            do {
                                // The do/while(false) block lets each field test break out on the
                                // first match, so later fields are not checked once a form
                                // qualifies.
                                aValue = (aRequiredPlantForm.isConditionForm() ? "Condition" : "Health & Safety");
                                if (aValue.toLowerCase().contains(constraint)) {
                                    isOk = true;
                                    break;
                                }

                                aValue = (aRequiredPlantForm.isFormMandatory() ? "Mandatory" : "Optional");
                                if (aValue.toLowerCase().contains(constraint)) {
                                    isOk = true;
                                    break;
                                }

                                aValue = aRequiredPlantForm.codeDesc;
                                if (aValue.toLowerCase().contains(constraint)) {
                                    isOk = true;
                                    break;
                                }

                                aValue = aRequiredPlantForm.plantItem.description;
                                if (aValue.toLowerCase().contains(constraint)) {
                                    isOk = true;
                                    break;
                                }

                                aValue = aRequiredPlantForm.plantItem.location1;
                                if (aValue.toLowerCase().contains(constraint)) {
                                    isOk = true;
                                    break;
                                }

                                // Only sent forms have a date to match, formatted exactly as the
                                // row shows it.
                                if (aRequiredPlantForm.isSubmitted()) {
                                    aValue = mSdf.format(aRequiredPlantForm.dateSubmitted);
                                    if (aValue.toLowerCase().contains(constraint)) {
                                        isOk = true;
                                        break;
                                    }
                                }
                            } while (false);

                            if (isOk) FilteredArrList.add(aRequiredPlantForm);
                            // count and values are set inside the loop, so with an empty originalList
                            // both stay unset and publishResults falls back to an empty list.
                            results.count = FilteredArrList.size();
                            results.values = FilteredArrList;
                        }
                    }
                    return results;
                }
            };

            return mFilter = filter;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                // A row is inflated only when the ListView has no view to recycle; the holder
                // stored as its tag saves repeated findViewById calls.
                convertView = mInflater.inflate(R.layout.plant_form_list_row, null);
                holder = new ViewHolder();
                holder.txt1 = (TextView) convertView.findViewById(R.id.txt1);
                holder.txt2 = (TextView) convertView.findViewById(R.id.txt2);
                holder.txt3 = (TextView) convertView.findViewById(R.id.txt3);
                holder.txt4 = (TextView) convertView.findViewById(R.id.txt4);
                holder.txt5 = (TextView) convertView.findViewById(R.id.txt5);
                holder.txt6 = (TextView) convertView.findViewById(R.id.txt6);
                holder.imgSent = (ImageView) convertView.findViewById(R.id.imageSent);
                holder.imgArrow = (ImageView) convertView.findViewById(R.id.imageArrow);
                convertView.setTag(holder);
            } else {
                // Get hold of the ViewHolder View
                holder = (ViewHolder) convertView.getTag();
            }

            // Every field is rewritten on each call, so a recycled row never keeps values from the
            // form it showed before.
            if (position != -1) {
            	RequiredPlantForm aRequiredPlantForm = theList.get(position);

                holder.txt1.setText(aRequiredPlantForm.isConditionForm() ? "Condition" : "Health & Safety");
                holder.txt2.setText(aRequiredPlantForm.isFormMandatory() ? "Mandatory" : "Optional");
                holder.txt3.setText(aRequiredPlantForm.codeDesc);
                holder.txt4.setText(aRequiredPlantForm.plantItem.description);
                holder.txt5.setText(aRequiredPlantForm.plantItem.location1);
                holder.txt6.setText(aRequiredPlantForm.isSubmitted() ? mSdf.format(aRequiredPlantForm.dateSubmitted) : "");
                // INVISIBLE keeps the sent icon's space so rows stay aligned, while the arrow
                // below uses GONE and gives its space up.
                holder.imgSent.setVisibility(aRequiredPlantForm.isSubmitted() ? View.VISIBLE : View.INVISIBLE);

                // If this form has been sent then hide the blue arrow.
                holder.imgArrow.setVisibility(aRequiredPlantForm.isSubmitted() ? View.GONE : View.VISIBLE);
            }

            return convertView;
        }

        /**
         * originalList is set here as a fresh copy, so later searches run over the reloaded list
         * and not the one from before the refresh.
         */
        public void setSearchArrayList(List<RequiredPlantForm> aRequiredFormList) {
            theList = aRequiredFormList;
            originalList = new ArrayList<RequiredPlantForm>(aRequiredFormList);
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
        TextView txt5;
        TextView txt6;
        ImageView imgSent;
        ImageView imgArrow;
    }
}
