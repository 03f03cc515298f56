/*
 * Lists the evaluations recorded for one job, prices them, and decides what the two bottom buttons
 * do. onCreate loads the job with its labour rate, callout charge and spend limit once, then wires
 * up the list, header and buttons. onResume calls refresh, which reloads the evaluations into the
 * adapter, shares the job's inclusive hours among work-done evaluations and saves them, then works
 * out the grand total and sets mRequiresApproval and mGoodToGo. The row radio buttons and delete
 * icon change or remove an evaluation and call refresh again, so the totals follow each tap. Child
 * screens for viewing, reasons and approval report back through onActivityResult, which finishes
 * this screen with RESULT_OK on success.
 */
package com.selretro.workforce.ndr;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.ndr.domain.Evaluation;
import com.selretro.workforce.ndr.domain.Totals;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class EvalSummaryListActivity extends StdActivity implements Refresh,
        SearchView.OnQueryTextListener {
    private final String LOG_TAG = this.getClass().getSimpleName();
    private ListView mListView;
    private EvaluationListAdapter mAdapter;
    private Integer mJobDetailsId;
    private JobDetails mJobDetails;
    /**
     * Prices recorded time: labour is total time multiplied by this rate, in refresh and in each
     * row's spend.
     */
    private BigDecimal mLabourRate;
    private BigDecimal mSpendLimit;
    private TextView mTxtTotalWorkDone;
    private TextView mTxtLessIncluded;
    /**
     * Added once to the grand total for callout jobs, and added to every row's NDR figure.
     */
    private BigDecimal mCalloutCharge;
    /**
     * Shared formatter whose pattern is switched between "£####0.00" and "####0.00" by refresh,
     * captureApproval and getView, so any code that formats with it must set the pattern first;
     * 12.5 formats as "£12.50" with the first pattern.
     */
    private DecimalFormat mDf = new DecimalFormat("###0.00");
    private Button mBtnContinue;
    private Button mBtnCancel;
    /**
     * Set by refresh when work-done evaluations push the grand total over both the spend limit and
     * the first approved value; the Continue button then launches the approval screen.
     */
    private boolean mRequiresApproval = false;
    /**
     * True when at least one evaluation is work done and no approval is needed; the Cancel button
     * then asks for a reason instead of just closing.
     */
    private boolean mGoodToGo = false;
    /**
     * Last total computed by refresh and sent to the approval screen, so captureApproval relies on
     * refresh having run, which onResume ensures.
     */
    private BigDecimal mGrandTotal;
    public static final int EVAL_SUMMARY = 1;
    /**
     * Request codes matched in onActivityResult to tell which child screen is returning.
     */
    public static final int CAPTURE_REASON = 100;
    public static final int CAPTURE_APPROVAL = 200;
    public static final int SHOW_EVALUATION = 300;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ndr_summary);

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        // The job id extra must be present; the job and the values derived from it are loaded once
        // here and reused by every refresh.
        mJobDetailsId = extras.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
        mJobDetails = JobDetails.findForId(getHelper(), mJobDetailsId);
        // The short code is refreshed through the helper before its labour rate is read from it.
        mJobDetails.shortCode.refresh(getHelper());
        mLabourRate = mJobDetails.shortCode.getLabourRate(getHelper());
        mCalloutCharge = mJobDetails.getNDRDetails().calloutCharge;
        mSpendLimit = mJobDetails.getNDRDetails().getSpendLimit(mJobDetails);

        mAdapter = new EvaluationListAdapter(this);
        mListView = (ListView) findViewById(R.id.listView1);
        mListView.setAdapter(mAdapter);
        // The header view takes ListView position 0, so the item is fetched through
        // getItemAtPosition, which allows for the header, rather than by indexing the adapter with
        // the raw position.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView,
                                    final View view, final int position, final long id) {
                Evaluation eval = (Evaluation) mListView
                        .getItemAtPosition(position);
                Intent intent = new Intent(EvalSummaryListActivity.this,
                        EvaluationActivity.class);
                intent.putExtra("com.selretro.workforce.intent.extra.QUOTE_ID", eval.id);
                startActivityForResult(intent, SHOW_EVALUATION);
            }
        });

        mListView = (ListView) findViewById(R.id.listView1);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent and added as a non-clickable header; refresh writes the total
        // and its breakdown into its two text views.
        View view = inflater.inflate(R.layout.ndr_summary_header, null);

        mTxtTotalWorkDone = (TextView) view
                .findViewById(R.id.txtTotalWorkDone);
        mTxtLessIncluded = (TextView) view
                .findViewById(R.id.txtLessIncluded);

        // header isn't clickable
        mListView.addHeaderView(view, null, false);

        mBtnContinue = (Button) findViewById(R.id.btnContinue);
        // Continue either starts the approval flow or returns RESULT_OK straight away, depending
        // on the flag set by the last refresh.
        mBtnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRequiresApproval) {
                    captureApproval();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });


        mBtnCancel = (Button) findViewById(R.id.btnCancel);
        // When some work is done, Cancel asks for the reason the job cannot complete; otherwise it
        // closes without setting a result, so the caller sees RESULT_CANCELED.
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGoodToGo) {
                    captureReason();
                } else {
                    finish();
                }
            }
        });
        setTitle(R.string.ndr_eval_summary);

    }

    /**
     * The reason screen gets the job id; its result is handled under CAPTURE_REASON.
     */
    private void captureReason() {
        Intent intent = new Intent(this, ReasonFragmentActivity.class);
        intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJobDetails.id);
        startActivityForResult(intent, CAPTURE_REASON);
    }

    /**
     * Sends the grand total as a plain BigDecimal string such as "245.50", so the pattern applied
     * to mDf here only affects later formatting.
     */
    private void captureApproval() {
        mDf.applyPattern("£####0.00");

        Intent intent = new Intent(this, ApprovalMultiActivity.class);
        intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJobDetails.id);
        intent.putExtra("com.selretro.workforce.intent.extra.EXTRA_EVAL_APPROVAL", mGrandTotal.toString());
        startActivityForResult(intent, CAPTURE_APPROVAL);
    }


    /**
     * Returning from an evaluation with anything but RESULT_OK closes this screen too. A declined
     * reason shows a toast and stays open, while a declined approval stays open silently. A
     * successful reason or approval passes RESULT_OK up and finishes.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        switch (requestCode) {
            case SHOW_EVALUATION:
                if (resultCode != RESULT_OK) {
                    finish();
                }
                break;
            case CAPTURE_REASON:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    CustomToast.makeText(this, "You need to state the reason", Toast.LENGTH_LONG).show();
                }
                break;
            case CAPTURE_APPROVAL:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onResume() {
        Log.d("StdActivity", "onResume");
        super.onResume();
        refresh();
    }

    /**
     * Both query callbacks hand the text to the adapter's filter, which works asynchronously, and
     * return false so the SearchView keeps its default handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        mAdapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        mAdapter.getFilter().filter(text);
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mwf_search_only_action, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.actionSearch)
                .getActionView();
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void refresh() {
        List<Evaluation> quotes = Evaluation.findForJob(getHelper(), mJobDetails);
        mAdapter.setResults(quotes);
        mBtnContinue.setVisibility(View.VISIBLE);

        // Stays true only while every evaluation is WORK_DONE or NDR; any other state hides
        // Continue.
        boolean allDone = true;
        BigDecimal otTotal = BigDecimal.ZERO;
        BigDecimal grandTotal = BigDecimal.ZERO;
        BigDecimal totalIncluded = BigDecimal.ZERO;
        // A budget of included hours that is used up in list order by work-done evaluations.
        BigDecimal inclusiveHours = mJobDetails.getNDRDetails().getInclusiveHours(mJobDetails);
        int countInProgress = 0;
        if (quotes.size() > 0) {
            for (Evaluation quote : quotes) {
                final Evaluation.State state = quote.getState();
                if (state.equals(Evaluation.State.WORK_DONE)) {
                    // Counts WORK_DONE evaluations only; a count above zero is what makes the job
                    // good to go.
                    countInProgress++;
                    Totals totals = quote.getTotals(getHelper());
                    BigDecimal theTime = totals.getTotalTime();
                    // Labour and each evaluation's total are rounded to two places half-up; 1.5 h
                    // at 40.00 gives 60.00, and with 25.00 of materials the total is 85.00.
                    BigDecimal labour = theTime.multiply(mLabourRate).setScale(2, BigDecimal.ROUND_HALF_UP);
                    BigDecimal total = totals.getTotalMats().add(labour).setScale(2, BigDecimal.ROUND_HALF_UP);

                    grandTotal = grandTotal.add(total);


                    BigDecimal workDoneTime = totals.getTotalTime(); // before we start adjusting this

                    // With a budget of 2 h, a first evaluation of 1.5 h gets 1.5 and leaves 0.5. A
                    // second of 3 h then gets the remaining 0.5 and empties the budget. Every
                    // later one takes the zero branch.
                    if (inclusiveHours.compareTo(BigDecimal.ZERO) > 0) {
                        //  Specifically for this quote ...
                        if (workDoneTime.compareTo(inclusiveHours) >= 0) {
                            quote.inclusiveHours = inclusiveHours;
                            inclusiveHours = BigDecimal.ZERO;
                        } else {
                            inclusiveHours = inclusiveHours.subtract(workDoneTime);
                            quote.inclusiveHours = workDoneTime;
                        }
                    } else {
                        quote.inclusiveHours = BigDecimal.ZERO;
                    }
                    // Saved on every refresh, so the stored allocation always matches the current
                    // order and states.
                    quote.upsert(getHelper());      // persist the allocated inclusive hours

                    totalIncluded = totalIncluded.add(quote.inclusiveHours);

                    // Takes the approved value of the first work-done evaluation that has one;
                    // only a zero value lets a later evaluation replace it.
                    if (quote.approvedValue != null && otTotal.compareTo(BigDecimal.ZERO) == 0) {
                        otTotal = quote.approvedValue;
                    }

                }
                // WORK_DONE and NDR both count as finished, whatever their totals.
                if (state.equals(Evaluation.State.WORK_DONE)
                        || state.equals(Evaluation.State.NDR)) {
                    // $FALL-THROUGH$ - all finished
                } else if (allDone) {
                    allDone = false;
                }
            }
        } else {
            // no evaluations for this job
            mBtnContinue.setVisibility(View.GONE);
            // With no evaluations, Continue is hidden and the empty-state text shown; the header
            // then shows zero, or the callout charge alone.
            TextView txtNone = (TextView) findViewById(R.id.txtNoEval);
            txtNone.setVisibility(View.VISIBLE);
            countInProgress = 0;

        }
        if (!allDone) {
            mBtnContinue.setVisibility(View.GONE);
        }

        mDf.applyPattern("£####0.00");
        String total = mDf.format(grandTotal);
        String labourRateStr = mDf.format(mLabourRate);
        String calloutCharge = mDf.format(mCalloutCharge);

        // Rounds the included hours up to the next quarter hour: 1.1 becomes 4.4, ceil gives 5,
        // and 5 / 4 gives 1.25. Quarter values are exact as doubles.
        BigDecimal roundedTime = new BigDecimal(Math.ceil((totalIncluded.doubleValue() * 4)) / 4);
        mDf.applyPattern("####0.00");
        String totalIncludedStr = mDf.format(roundedTime);
        // compareTo ignores scale, so 1.00 hours also reads as the singular "HOUR".
        String hours = roundedTime.compareTo(BigDecimal.ONE) == 0 ? "HOUR"
                : "HOURS";

        BigDecimal totalIncludedValue = BigDecimal.ZERO;

        if (roundedTime.compareTo(BigDecimal.ZERO) > 0) {
            // Included value is rounded hours times the labour rate, for example 1.25 × 40.00 =
            // 50.00.
            totalIncludedValue = roundedTime.multiply(mLabourRate);
        }
        mDf.applyPattern("£####0.00");

        // For a callout job the total is work done, less included value, plus callout charge:
        // 85.00 − 50.00 + 30.00 = 65.00. The breakdown then reads "£85.00 LESS 1.25 HOURS @ £40.00
        // + £30.00 CALLOUT CHARGE". A non-callout job shows the work total alone.
        mGrandTotal = BigDecimal.ZERO;
        if (grandTotal.compareTo(BigDecimal.ZERO) > 0) {
            if (mJobDetails.isCallout()) {
                mGrandTotal = grandTotal.subtract(totalIncludedValue)
                        .add(mCalloutCharge).setScale(2,
                                BigDecimal.ROUND_HALF_UP);
            } else {
                mGrandTotal = grandTotal.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            String grandTotalStr = mDf.format(mGrandTotal);
            mTxtTotalWorkDone.setText(grandTotalStr);

            if (mJobDetails.isCallout()) {
                String information = String.format(
                        "%s LESS %s %s @ %s + %s CALLOUT CHARGE", total,
                        totalIncludedStr, hours, labourRateStr, calloutCharge);
                mTxtLessIncluded.setText(information);
            } else {
                mTxtLessIncluded.setText("");
            }
        } else {
            // With no positive work-done total, a callout job shows just the callout charge, and
            // any other job shows £0.00.
            if (mJobDetails.isCallout()) {
                mGrandTotal = grandTotal.add(mCalloutCharge).setScale(2,
                        BigDecimal.ROUND_HALF_UP);
            }
            String grandTotalStr = mDf.format(mGrandTotal);
            mTxtTotalWorkDone.setText(grandTotalStr);

            if (mJobDetails.isCallout()) {
                String information = String.format(
                        "%s CALLOUT CHARGE", calloutCharge);
                mTxtLessIncluded.setText(information);
            } else {
                mTxtLessIncluded.setText("");
            }

        }

        // Approval is needed only when something is work done and the total exceeds both the spend
        // limit and the approved value. With a limit of 100 and a total of 150, an approved value
        // of 120 needs approval, while 200 leaves the job good to go.
        mGoodToGo = countInProgress > 0;
        mRequiresApproval = false;

        if (countInProgress > 0 && mGrandTotal.compareTo(mSpendLimit) > 0) {
            if (mGrandTotal.compareTo(otTotal) > 0) {
                mRequiresApproval = true;
                mGoodToGo = false;
            }
        }

        // Button labels follow the flags: approval needed, good to go, or neither.
        String message = mRequiresApproval ? "Requires Approval"
                : mGoodToGo ? "Good To Go" : "Continue";
        mBtnContinue.setText(message);
        message = mRequiresApproval ? "Delay / Defer"
                : mGoodToGo ? "Cannot Complete" : "Cancel";
        mBtnCancel.setText(message);
        if (mRequiresApproval) {
            // The overage, for example 150 − 100 = £50.00, goes into the string resource's format
            // placeholder. The dialog appears on every refresh that leaves approval required,
            // including each return to this screen, and its button does nothing beyond the
            // dialog's own handling.
            BigDecimal amountOver = mGrandTotal.subtract(mSpendLimit);
            String moneyString = getString(R.string.ndr_quote_exceeds_limit);
            moneyString = String.format(moneyString, mDf.format(amountOver));
            CustomDialog dialog = new CustomDialog(this, true);
            dialog.setTitle("Exceeds Max Spend")
                    .setMessage(moneyString)
                    .setPositiveButtonKeepText("Continue",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // do nothing
                                }
                            }).show();
        }
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row rather than on each
     * bind.
     */
    private static class ViewHolder {
        TextView txtField2;
        TextView txtField4;
        TextView txtField1;
        RadioButton rdbWorkDone;
        RadioButton rdbTodo;
        TextView txtIncomplete;
        LinearLayout view;
        ImageView imgDelete;
    }

    /**
     * theList holds what is displayed. originalList is the unfiltered snapshot that filtering
     * reads from, and null means no snapshot has been taken yet.
     */
    private class EvaluationListAdapter extends BaseAdapter implements
            Filterable {

        protected List<Evaluation> theList;

        protected List<Evaluation> originalList;

        private LayoutInflater mInflater;


        public EvaluationListAdapter(final Context context) {
            mInflater = LayoutInflater.from(context);
            theList = new ArrayList<>();
        }

        @Override
        public View getView(final int position, View convertView,
                            final ViewGroup parent) {
            ViewHolder viewHolder;
            /*
             * When convertView is not null, we can reuse it directly, there is no need
		     * to re-inflate it. We only inflate a new View when the convertView
		     * supplied by ListView is null.
		     */
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.ndr_summary_row, null);

                viewHolder = new ViewHolder();
                viewHolder.txtField2 = (TextView) convertView.findViewById(R.id.txtField2);
                viewHolder.txtField4 = (TextView) convertView.findViewById(R.id.txtField4);
                viewHolder.txtField1 = (TextView) convertView.findViewById(R.id.txtField1);

                viewHolder.rdbWorkDone = (RadioButton) convertView.findViewById(R.id.rdbWorkDone);
                viewHolder.rdbTodo = (RadioButton) convertView.findViewById(R.id.rdbTodo);
                viewHolder.txtIncomplete = (TextView) convertView.findViewById(R.id.txtIncomplete);
                viewHolder.imgDelete = (ImageView) convertView.findViewById(R.id.imgDelete);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (position != -1) {
                final Evaluation eval = theList.get(position);
                // The three text fields are set only when the evaluation has a work detail.
                if (eval.workDetail != null) {
                    viewHolder.txtField2.setText(eval.workDetail.field2);
                    viewHolder.txtField4.setText(eval.workDetail.field4);
                    viewHolder.txtField1.setText(eval.workDetail.field1);
                }
                final Evaluation.State state = eval.getState();

                // Any state other than IN_PROGRESS counts as complete and shows the work-done and
                // NDR choice; in-progress rows show the incomplete label instead.
                final boolean isComplete = !state.equals(Evaluation.State.IN_PROGRESS);

                viewHolder.rdbWorkDone.setVisibility(isComplete ? View.VISIBLE
                        : View.GONE);
                viewHolder.rdbTodo.setVisibility(isComplete ? View.VISIBLE
                        : View.GONE);
                viewHolder.txtIncomplete.setVisibility(isComplete ? View.GONE
                        : View.VISIBLE);

                if (isComplete) {
                    viewHolder.rdbWorkDone.setChecked(state
                            .equals(Evaluation.State.WORK_DONE));
                    viewHolder.rdbTodo.setChecked(state
                            .equals(Evaluation.State.NDR));
                }

                // Set here because the shared formatter's pattern is switched elsewhere.
                mDf.applyPattern("£####0.00");

                // The row shows the evaluation's spend on the work option, and that spend plus the
                // callout charge on the NDR option; 85.00 spend with a 30.00 charge shows "NDR
                // £115.00".
                BigDecimal totalSpend = eval.getTotalSpend(getHelper(),
                        mLabourRate);
                String stringValue = String.format("Work \n%s", mDf.format(totalSpend));
                viewHolder.rdbWorkDone.setText(stringValue);
                viewHolder.rdbWorkDone
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // nothing to do if already marked as work done
                                final Evaluation.State state = eval.getState();
                                if (state.equals(Evaluation.State.WORK_DONE)) {
                                    return;
                                }

                                // Inclusive time is set before the state change is saved, then
                                // refresh shares out the hours again across all work-done
                                // evaluations.
                                eval.setInclusiveTime(getHelper(), mJobDetails);
                                eval.setState(Evaluation.State.WORK_DONE);
                                eval.update(getHelper());
                                refresh();
                            }
                        });

                BigDecimal totalValue = totalSpend.add(mCalloutCharge);
                stringValue = String.format("NDR \n%s", mDf.format(totalValue));
                viewHolder.rdbTodo.setText(stringValue);
                viewHolder.rdbTodo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // nothing to do if already marked as NDR
                        final Evaluation.State state = eval.getState();
                        if (state.equals(Evaluation.State.NDR)) {
                            return;
                        }

                        // refresh only assigns inclusive hours to work-done evaluations, so an
                        // evaluation moved to NDR must clear its own allocation here.
                        eval.inclusiveHours = BigDecimal.ZERO;      // reset it.
                        eval.setState(Evaluation.State.NDR);
                        eval.update(getHelper());
                        refresh();
                    }
                });

                // Deletion always goes through a confirmation dialog.
                viewHolder.imgDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteEval(eval);
                    }
                });

            }
            return convertView;
        }

        private Filter mFilter;

        @Override
        public Filter getFilter() {
            if (mFilter != null) return mFilter;
            Filter inventoryFilter = new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread. A null value, seen when a non-empty query meets an
                    // empty list, is replaced by an empty list so getCount still has a list to
                    // size.
                    theList = (List<Evaluation>) results.values; // has the filtered
                    // values
                    if (theList == null) {
                        theList = new ArrayList<>();
                    }
                    notifyDataSetChanged(); // notifies the data with new
                    // filtered values
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults(); // Holds the
                    // results of a
                    // filtering
                    // operation in
                    // values
                    final List<Evaluation> filteredResults = new ArrayList<>();
                    // The unfiltered list is captured on the first filter after setResults, which
                    // clears it, so later filters work on the latest results.
                    if (originalList == null) {
                        originalList = new ArrayList<>(theList); // saves the original data
                        // in originalList
                    }
                    /********
                     *
                     * If constraint(CharSequence that is received) is null returns
                     * the originalList value
                     *
                     * constraint is the search text
                     *
                     **********/
                    if (constraint == null || constraint.length() == 0) {

                        // set the Original result to return
                        results.count = originalList.size();
                        results.values = originalList;
                    } else {
                        // Matching is a case-insensitive substring test on the name, so "pump"
                        // matches "Fuel Pump".
                        constraint = constraint.toString().toLowerCase();
                        for (int i = 0; i < originalList.size(); i++) {
                            final Evaluation eval = originalList.get(i);

                            final String name = eval.name;

                            if (name.toLowerCase().contains(constraint)) {
                                filteredResults.add(eval);
                            }
                            results.count = filteredResults.size();
                            results.values = filteredResults;
                        }
                    }
                    return results;
                }
            };
            return mFilter = inventoryFilter;
        }


        /**
         * Clears the snapshot so the next filter starts from these results; the current query text
         * is not reapplied, so after a refresh the full list shows until the query changes.
         */
        public void setResults(final List<Evaluation> evals) {
            this.theList = evals;
            this.originalList = null;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return theList.size();
        }

        @Override
        public Object getItem(final int position) {
            return theList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Row ids are just positions, so they change whenever the list is filtered or
            // reloaded.
            return position;
        }

    }// adapter

    /**
     * Only logs; its public single-View signature is the form used by layout onClick attributes.
     */
    public void showEvaluation(final View view) {
        Log.d("StdActivity", "Show Eval");
    }

    /**
     * The evaluation is deleted only when OK is pressed, and the following refresh recalculates
     * totals and inclusive hours without it.
     */
    private void deleteEval(final Evaluation eval) {
        new CustomDialog(this).setTitle("Confirmation required")
                .setMessage("Delete item").setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                eval.delete(getHelper());
                                refresh();
                            }
                        }).show();
    }

}
