/*
 * Base screen for one job, held in mJob, which subclasses must load before any method here runs,
 * since nearly every method reads it. buildMenu turns the job's state, the licensed applications
 * and database counts into the side menu, and onMenuOptionSelected routes each choice to a screen
 * that receives the job id and, mostly, a back label. Status changes run as a chain: the progress
 * button opens a selection screen for PROGRESS_SELECT, whose result opens a screen for that status
 * under PROGRESS_REQUEST, whose result reloads mJob. onResume then redraws the progress history
 * newest first, using compare.
 */
package com.selretro.workforce.job;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.App;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.MenuBuilder;
import com.selretro.workforce.MenuData;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.LicensedApp;
import com.selretro.workforce.entities.SystemCode;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobPhoto;
import com.selretro.workforce.entities.job.JobStatus;
import com.selretro.workforce.entities.job.JobStatusProgress;
import com.selretro.workforce.entities.job.SentForm;
import com.selretro.workforce.entities.job.SummaryData;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCode;
import com.selretro.workforce.entities.job.staticcodes.JobStatusCode;
import com.selretro.workforce.entities.plant.PlantItem;
import com.selretro.workforce.entities.plant.WorkItem;
import com.selretro.workforce.entities.req.ReqDetails;
import com.selretro.workforce.entities.timesheet.Timesheet;
import com.selretro.workforce.entities.timesheet.TimesheetEntry;
import com.selretro.workforce.entities.timesheet.TimesheetGang;
import com.selretro.workforce.entities.vanstock.Vanstock;
import com.selretro.workforce.entities.vanstock.VanstockEntry;
import com.selretro.workforce.form.FormActivity;
import com.selretro.workforce.job.form.FormCounter;
import com.selretro.workforce.job.form.FormSelectionActivity;
import com.selretro.workforce.job.form.SentFormHelper;
import com.selretro.workforce.job.progress.AcceptActivity;
import com.selretro.workforce.job.progress.CompleteActivity;
import com.selretro.workforce.job.progress.DelayedActivity;
import com.selretro.workforce.job.progress.JobProgressor;
import com.selretro.workforce.job.progress.OffSiteActivity;
import com.selretro.workforce.job.progress.OnSiteActivity;
import com.selretro.workforce.job.progress.ProgressSelectionActivity;
import com.selretro.workforce.job.progress.RefusedActivity;
import com.selretro.workforce.job.progress.StartTravelActivity;
import com.selretro.workforce.job.sors.JobSorListActivity;
import com.selretro.workforce.ndr.EvaluationListActivity;
import com.selretro.workforce.ndr.EvaluationUtility;
import com.selretro.workforce.plant.PlantListActivity;
import com.selretro.workforce.plant.WorkItemListActivity;
import com.selretro.workforce.req.ReqListActivity;
import com.selretro.workforce.req.ReqUtility;
import com.selretro.workforce.site.SiteHistoryListActivity;
import com.selretro.workforce.timesheet.TimesheetEntryAddForJobActivity;
import com.selretro.workforce.timesheet.TimesheetEntryListForJobActivity;
import com.selretro.workforce.vanstock.VanstockCodeLookupActivity;
import com.selretro.workforce.vanstock.VanstockEntryListForJobActivity;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Implements Comparator so refresh can sort the summary list with this activity as the comparator,
 * and Refresh so the history can be redrawn on demand.
 */
public abstract class AbstractJobActivity extends StdActivity implements Comparator<SummaryData>, Refresh {
    /**
     * Request codes that onActivityResult uses to tell apart results from the status selection
     * screen, the per-status screen and form validation.
     */
    protected final int PROGRESS_SELECT = 50;
    protected final int PROGRESS_REQUEST = 100;
    public static final int FORM_ID_VALIDATION = 150;
    /**
     * Dialog id handled by onCreateDialog.
     */
    private static final int JOB_LOADING_ID = 0;

    /**
     * The job every menu action, intent extra and history row is built from; subclasses assign it
     * before onResume or buildMenu run.
     */
    protected JobDetails mJob;
    protected ListView mListView;

    private LinearLayout mActivityHolder;
    private final String LOG_TAG = this.getClass().getSimpleName();

    /**
     * Shared by the sent-form labels and the history rows; each use re-applies the pattern first
     * so a change made elsewhere does not alter those labels.
     */
    protected SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    @Override
    protected void buildMenu() {
        // Walks the full menu resource in order and copies the allowed items into the adapter's
        // list, setting counts on the way; items skipped with continue never reach the list.
        List<MenuData> mlTest = MenuBuilder.inflate(this, R.menu.job_menu);
        List<MenuData> mnCurrent = mMenuAdapter.getCurrentMenuList();
        // Read once before the loop; it gates the site history item, which needs a service API
        // level of 2 or more.
        int serviceAPI = SystemCode.getServiceAPI(getHelper());

        for (int i = 0; i < mlTest.size(); i++) /*controls menu items only show if there are relevant entries in DB etc*/
        {
            MenuData newList = mlTest.get(i);

            // SOR needs a short code because showJobSors reads mJob.shortCode.id; PPM jobs are
            // dropped later at the count step.
            if (newList.id == R.id.itemSOR)
                if (mJob.shortCode == null) continue;

            if (newList.id == R.id.itemWorkSchedule)
                if (!mJob.hasWorkSchedules()) continue;

            // unlicensed group: skip the header and its two sub-items
            if ((newList.id == R.id.itemTimesheets
                    && !LicensedApp.isApplicationLicensed(getHelper(), LicensedApp.Applications.TIMESHEETCLIENT))
                    || (newList.id == R.id.itemVanStock
                    && !LicensedApp.isApplicationLicensed(getHelper(), LicensedApp.Applications.VANSTOCKCLIENT))
                    || (newList.id == R.id.itemReq
                    && !LicensedApp.isApplicationLicensed(getHelper(), LicensedApp.Applications.ORDERCLIENT))
                    || (newList.id == R.id.itemNDR
                    && (!LicensedApp.isApplicationLicensed(getHelper(), LicensedApp.Applications.MW_EVALUATIONS)
                    || (!mJob.isOnSite() && !mJob.isComplete())))
                    ) {
                i = i + 2;
                continue;
            }

            // Adding an evaluation is offered only while on site, even though the evaluation group
            // stays visible for completed jobs.
            if (newList.id == R.id.itemNDRAdd)
                if (!mJob.isOnSite()) continue;

            // The count is stored on the item and also decides visibility: zero work items drops
            // the entry.
            if (newList.id == R.id.itemWorkItems) {
                newList.count = WorkItem.countWorkItems(getHelper(), mJob.id);
                if (newList.count == 0) continue;
            }

            if (newList.id == R.id.itemHistory)
                if (serviceAPI < 2) continue;

            if (newList.id == R.id.itemGallery) {
                // Refreshes the job's photo list from the database so the badge count is current;
                // an empty gallery still shows, with a count of 0.
                List<JobPhoto> pl = mJob.refreshJobPhotoList(getHelper());
                newList.count = pl.size();
            }
            if (newList.id == R.id.itemPlant) {
                newList.count = PlantItem.findForSite(getHelper(), mJob.siteDetails.id).size();
            }
            if (newList.id == R.id.itemSOR) {
                if (mJob.isPPM()) continue;

                newList.count = mJob.getJobSorList().size();
            }
            if (newList.id == R.id.itemWorkSchedule) {
                newList.count = mJob.countWorkSchedules();
            }
            if (newList.id == R.id.itemTimesheetView) {
                // Counts only unsent timesheet entries for this job number, so sent entries do not
                // add to the badge.
                List<Integer> timesheetEntries = TimesheetEntry.getIdsForUnsentEntriesForJob(getHelper(), mJob.jobNo);
                newList.count = timesheetEntries.size();
            }
            if (newList.id == R.id.itemVanStockView)
                newList.count = VanstockEntry.findEntriesForJob(getHelper(), mJob, null, 0).size();
            if (newList.id == R.id.itemReqView)
                newList.count = ReqDetails.findForJob(getHelper(), mJob).size();

            // The item is added before the form hooks below run, so dynamic form entries appear
            // directly after the forms and sent forms items.
            checkMenuItems(mnCurrent, newList);

            if (newList.id == R.id.itemFormsSelection)
                findForms(mnCurrent);

            if (newList.id == R.id.itemFormsSent)
                findSentForms(mnCurrent);
        }
        mMenuAdapter.setCurrentMenuList(mnCurrent);
        super.buildMenu();
    }

    /**
     * Hook called for each item that passes the filters; the default adds it unconditionally. It
     * is protected, so a subclass can override it to filter or change items.
     */
    protected void checkMenuItems(List<MenuData> mnCurrent, MenuData newList) {
        mnCurrent.add(newList);
    }

    /**
     * Reads mJob.shortCode.id, so it must only run when a short code exists; buildMenu only shows
     * the SOR item in that case.
     */
    protected void showJobSors() {
        Intent intent = new Intent(this, JobSorListActivity.class);
        intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
        intent.putExtra("shortCodeId", mJob.shortCode.id);
        intent.putExtra("statusCode", mJob.jobStatus.code);
        intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
        startActivity(intent);
    }

    protected void showWorkSchedules() {
        Intent intent = new Intent(this, WorkScheduleListActivity.class);
        intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
        intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
        startActivity(intent);
    }

    /**
     * Records a recall progress dated now and closes this screen only when executeRecall reports
     * success; on failure the job view stays open.
     */
    protected void confirmRecall() {
        JobProgressor jp = new JobProgressor(this);
        JobStatusProgress jsp = new JobStatusProgress();
        jsp.jobDetails = mJob;

        jsp.progressDate = new Date();
        if (jp.executeRecall(jsp, true))
            finish();
    }

    /**
     * Hands the job id and sent form id to SentFormHelper, which decides how the stored form is
     * shown.
     */
    protected void showSentForm(Integer idSent_Form) {
        SentFormHelper sentFormHelper = new SentFormHelper(this, mJob.id, idSent_Form);
        sentFormHelper.showForm();
    }

    protected void showForm(Integer idForm_Details) {
        Intent i = new Intent(this, FormActivity.class);
        i.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
        i.putExtra("formId", idForm_Details);
        i.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
        startActivity(i);
    }

    protected void showFormList() {
        Intent i = new Intent(this, FormSelectionActivity.class);
        i.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
        i.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
        startActivity(i);
    }

    protected void showNotes() {
        Intent i = new Intent(this, JobNotesActivity.class);
        i.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
        i.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
        startActivity(i);
    }

    protected void showHistory() {
        Intent i = new Intent(this, SiteHistoryListActivity.class);
        i.putExtra("com.selretro.workforce.intent.extra.SITE_DETAILS_ID", mJob.siteDetails.id);
        i.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
        startActivity(i);
    }

    /**
     * Builds a geo URI whose query is the postcode followed by the location text in brackets, with
     * spaces turned into '+'. For example, a postcode of "AB1 2CD" becomes "AB1+2CD" in the query.
     * If no installed app can handle the intent, a toast is shown instead of starting an activity.
     */
    protected void findLocation() {
        String geoStr = mJob.locationLookup();
        geoStr = geoStr.replaceAll(" ", "+");

        String q = mJob.postcode.trim();
        q = q.replaceAll(" ", "+");
        Uri mapJob = Uri.parse("geo:0,0?q=" + q + " (" + geoStr + ")");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapJob);

        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        } else {
            CustomToast.makeText(this, "No Access to Google Maps", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finds or creates the lead gang for the current user and that gang's timesheet, so opening
     * the list can create records. The extras here use the plain keys timesheetId and
     * jobDetailsId, unlike the namespaced keys in addTimesheetEntries, so the list screen must
     * read these exact keys.
     */
    protected void showTimesheetEntries() {
        Intent i = new Intent(this, TimesheetEntryListForJobActivity.class);

        /*
         * get or create timesheet
         */
        App app = (App) getApplicationContext();
        TimesheetGang TSGang = TimesheetGang.findOrCreateLead(getHelper(), app.mUser);
        Timesheet timesheet = Timesheet.findOrCreateInTransaction(getHelper(), TSGang);
        i.putExtra("timesheetId", timesheet.id);
        i.putExtra("jobDetailsId", mJob.id);
        i.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
        startActivity(i);
    }

    /**
     * Same find-or-create step as showTimesheetEntries, so an entry added for the job always has a
     * timesheet to attach to.
     */
    protected void addTimesheetEntries() {
        /*
         * get or create timesheet
         */
        App app = (App) getApplicationContext();
        TimesheetGang TSGang = TimesheetGang.findOrCreateLead(getHelper(), app.mUser);
        Timesheet timesheet = Timesheet.findOrCreateInTransaction(getHelper(), TSGang);

        Intent i = new Intent(this, TimesheetEntryAddForJobActivity.class);
        i.putExtra("com.selretro.workforce.intent.extra.TIMESHEET_ID", timesheet.id);
        i.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
        i.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
        startActivity(i);
    }

    /**
     * Vanstock.findOrCreate means choosing add or view can create a vanstock record for the job
     * before any entry exists.
     */
    protected void addVanstockEntries() {
        Vanstock vanstock = Vanstock.findOrCreate(getHelper(), mJob);

        Intent i = new Intent(this, VanstockCodeLookupActivity.class);
        i.putExtra("com.selretro.workforce.intent.extra.VANSTOCK_ID", vanstock.id);
        i.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
        startActivity(i);
    }

    protected void showVanstockEntries() {
        Vanstock vanstock = Vanstock.findOrCreate(getHelper(), mJob);

        Intent i = new Intent(this, VanstockEntryListForJobActivity.class);
        i.putExtra("com.selretro.workforce.intent.extra.VANSTOCK_ID", vanstock.id);
        i.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
        i.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
        startActivity(i);
    }

    protected void showRequisitions() {
        Intent i = new Intent(this, ReqListActivity.class);
        i.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
        i.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
        startActivity(i);
    }

    /**
     * ReqUtility both creates the requisition and opens it, labelling the back button as the job
     * view.
     */
    private void addRequisition() {
        ReqUtility.createAndShow(this, mJob, getString(R.string.jb_job_view));
    }

    @Override
    protected void onMenuOptionSelected(MenuData ml) {

        if (ml.id == R.id.itemPhoto) {
            takePhoto();
        } else if (ml.id == R.id.itemGallery) {
            showGallery();
        } else if (ml.id == R.id.itemNotes) {
            showNotes();
        } else if (ml.id == R.id.itemPlant) {
            showPlant();
        } else if (ml.id == R.id.itemWorkItems) {
            showWorkItems();
        } else if (ml.id == R.id.itemSOR) {
            showJobSors();
        } else if (ml.id == R.id.itemWorkSchedule) {
            showWorkSchedules();
        } else if (ml.id == R.id.itemHistory) {
            showHistory();
        } else if (ml.id == R.id.itemMap) {
            findLocation();
        } else if (ml.id == R.id.itemTimesheetView) {
            showTimesheetEntries();
        } else if (ml.id == R.id.itemTimesheetAdd) {
            addTimesheetEntries();
        } else if (ml.id == R.id.itemVanStockView) {
            showVanstockEntries();
        } else if (ml.id == R.id.itemVanStockAdd) {
            addVanstockEntries();
        } else if (ml.id == R.id.itemReqView) {
            showRequisitions();
        } else if (ml.id == R.id.itemReqAdd) {
            addRequisition();
        } else if (ml.id == R.id.itemNDRView) {
            showEvaluations();
        } else if (ml.id == R.id.itemNDRAdd) {
            addEvaluation();
        }
        super.onMenuOptionSelected(ml);
    }

    /**
     * Android calls onActivityResult before onResume, so a job reloaded after a progress screen is
     * redrawn here by refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Requests that return without RESULT_OK change nothing.
        switch (requestCode) {
            case PROGRESS_SELECT:
                if (resultCode == RESULT_OK) {
                    // The selected status code id arrives as an extra; it is looked up and passed
                    // to progress, which opens the screen for that status.
                    Bundle b = data.getExtras();
                    if (b != null) {
                        int statusCode = b.getInt("jobStatusCodeId");
                        JobStatusCode js = JobStatusCode.findById(getHelper(), statusCode);
                        progress(js);
                    }
                }
                break;

            case PROGRESS_REQUEST:
                if (resultCode == RESULT_OK) {
                    // Reloads the job from the database after a status screen succeeds; the redraw
                    // happens in onResume.
                    mJob.refresh(getHelper());

                }
                break;

            case FORM_ID_VALIDATION:
                if (resultCode == RESULT_OK) {
                    // Links the sent form to the form detail chosen during validation, saves it,
                    // then lets SentFormHelper show the form.
                    Bundle result = data.getExtras();
                    int idSent_Form = result.getInt("com.selretro.workforce.intent.extra.SENT_FORM_ID");
                    int idForm_Details = result.getInt("formId");
                    SentForm sf = SentForm.findForId(getHelper(), idSent_Form);
                    sf.formDetailId = idForm_Details;
                    sf.update(getHelper());
                    SentFormHelper sentFormHelper = new SentFormHelper(this, mJob.id, sf.id);
                    sentFormHelper.showTheFormAfterValidation();

                }
                break;
        }
    }

    protected void takePhoto() {
        Intent i = new Intent(this, JobPhotoActivity.class);
        i.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
        i.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
        startActivity(i);
    }

    /**
     * Appends one menu entry per form returned for the menu, each opening that form. When the
     * total number of forms is over 5, a final entry with id -1 opens the full form selection list
     * and shows the total in its label.
     */
    private void findForms(List<MenuData> mnCurrent) {
        FormCounter fc = FormDetailCode.findForMenu(getHelper());

        for (FormDetailCode detailCode : fc.forms) {
            MenuData newList = new MenuData();
            // Copied to a final local so the anonymous click listener can capture this loop's
            // form.
            final FormDetailCode FD = detailCode;
            newList.id = detailCode.id;
            newList.imgResId = R.drawable.forms_menu;
            newList.setOption(detailCode.title);

            newList.setAction(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showForm(FD.id);
                }
            });
            mnCurrent.add(newList);
        }
        if (fc.numberOfForms > 5) {
            MenuData newList = new MenuData();
            newList.id = -1;
            newList.imgResId = R.drawable.forms_menu;
            newList.setOption(String.format("Show all forms (%d)", fc.numberOfForms));

            newList.setAction(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFormList();
                }
            });
            mnCurrent.add(newList);
        }
    }

    /**
     * Appends one entry per sent form on the job, labelled with its title and sent date, for
     * example "Title - 03/04/2021 14:05"; each entry reopens that sent form through showSentForm.
     */
    private void findSentForms(List<MenuData> mnCurrent) {
        List<SentForm> sfl = mJob.refreshSentFormList(getHelper());

        for (SentForm sentForm : sfl) {
            MenuData newList = new MenuData();
            final SentForm SF = sentForm;
            newList.id = sentForm.id;
            newList.imgResId = R.drawable.sent_form_menu;
            sdf.applyPattern("dd/MM/yyyy HH:mm");
            newList.setOption(sentForm.formTitle + " - " + sdf.format(sentForm.sentDate));

            newList.setAction(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSentForm(SF.id);
                }
            });
            mnCurrent.add(newList);
        }
    }

    protected void showPlant() {
        Intent intent = new Intent(this, PlantListActivity.class);
        intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
        intent.putExtra("com.selretro.workforce.intent.extra.SITE_DETAILS_ID", mJob.siteDetails.id);
        intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
        startActivity(intent);
    }

    protected void showWorkItems() {
        Intent intent = new Intent(this, WorkItemListActivity.class);
        intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
        intent.putExtra("com.selretro.workforce.intent.extra.SITE_DETAILS_ID", mJob.siteDetails.id);
        intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
        startActivity(intent);
    }

    /**
     * A recalled job skips status selection and goes straight to confirmRecall; otherwise the
     * selection screen's result comes back as PROGRESS_SELECT.
     */
    private void selectNextStatus() {
        if (!mJob.isRecalled()) {
            Intent i = new Intent(this, ProgressSelectionActivity.class);
            i.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
            startActivityForResult(i, PROGRESS_SELECT);

        } else {
            confirmRecall();
        }
    }

    /**
     * Maps the chosen status to its screen; both refusal cases share RefusedActivity. An unmatched
     * status shows a toast and returns, so no activity starts and no PROGRESS_REQUEST result
     * follows.
     */
    private void progress(JobStatusCode jscCode) {
        Intent i;
        switch (JobStatus.getValue(jscCode.code)) {
            case ACCEPTED:
                i = new Intent(this, AcceptActivity.class);
                break;
            case TRAVELLING:
                i = new Intent(this, StartTravelActivity.class);
                break;
            case ON_SITE:
                i = new Intent(this, OnSiteActivity.class);
                break;
            case DELAYED:
                i = new Intent(this, DelayedActivity.class);
                break;
            case OFF_SITE:
                i = new Intent(this, OffSiteActivity.class);
                break;
            case COMPLETED:
                i = new Intent(this, CompleteActivity.class);
                break;
            case REFUSE_BEFORE:
            case REFUSE_AFTER:
                i = new Intent(this, RefusedActivity.class);
                break;

            default:
                CustomToast.makeText(this, "Unknown job status", Toast.LENGTH_SHORT).show();
                return;
        }

        i.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
        startActivityForResult(i, PROGRESS_REQUEST);
    }

    /**
     * Needs the layout containing btnProgress to be set. The label reflects whether the job is
     * recalled, and every click goes through selectNextStatus.
     */
    protected void statusView() {
        Button statusButton = (Button) findViewById(R.id.btnProgress);
        statusButton.setText(getString(mJob.isRecalled() ? R.string.recalled : R.string.progress));

        statusButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectNextStatus();
            }
        });
    }

    /**
     * Rebuilds the progress history from the database on each call, newest first.
     */
    public void refresh() {
        List<SummaryData> list = mJob.refreshProgressList(getHelper());

        // Sorts with compare below, which orders by descending date.
        Collections.sort(list, this);

        mActivityHolder = (LinearLayout) findViewById(R.id.rlActivityHolder);

        // Clearing first means repeated refreshes, such as on every onResume, replace the rows
        // instead of adding duplicates.
        mActivityHolder.removeAllViews();

        for (SummaryData summaryData : list) {
            LinearLayout v = (LinearLayout) View.inflate(this, R.layout.job_summary_list_view, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            v.setLayoutParams(params);
            ImageView imageView = (ImageView) v.findViewById(R.id.imageType);
            TextView txtTitle = (TextView) v.findViewById(R.id.txtDesc);
            TextView txtDate = (TextView) v.findViewById(R.id.txtDateTime);
            TextView txtNotes = (TextView) v.findViewById(R.id.txtNotes);

            // Each item's data is cast to JobStatusProgress, so this loop expects
            // refreshProgressList to return only progression entries.
            JobStatusProgress jsp = (JobStatusProgress) summaryData.getData();

            imageView.setImageResource(JobStatusCode.getImageResource(jsp.jobStatus));
            v.invalidateDrawable(imageView.getDrawable());

            txtTitle.setText(summaryData.getDescription());
            sdf.applyPattern("dd/MM/yyyy HH:mm");
            txtDate.setText(sdf.format(summaryData.getDateTime()));
            txtNotes.setText(summaryData.getNotes());

            mActivityHolder.addView(v);
        }

        // A completed job hides the progress button so no further status can be chosen from this
        // screen.
        if (mJob.isComplete()) {
            RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.rlProgressButton);
            buttonLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only the loading dialog is built here: indeterminate and cancelable by the user. Other
        // ids go to the superclass.
        switch (id) {
            case JOB_LOADING_ID:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setTitle(getString(R.string.loading));
                dialog.setMessage(getString(R.string.jobs));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public int compare(SummaryData lhs, SummaryData rhs) {
        Date date1 = new Date(System.currentTimeMillis());
        Date date2 = new Date(System.currentTimeMillis());

        switch (lhs.getType()) {
            case PROGRESSION:
                JobStatusProgress jsp = (JobStatusProgress) lhs.getData();
                date1 = jsp.progressDate;
                break;

            case SENT_FORM:
                SentForm sf = (SentForm) lhs.getData();
                date1 = sf.sentDate;
                break;

            case PHOTO:
                JobPhoto jp = (JobPhoto) lhs.getData();
                date1 = jp.sentDate;
                break;
        }

        switch (rhs.getType()) {
            case PROGRESSION:
                JobStatusProgress jsp = (JobStatusProgress) rhs.getData();
                date2 = jsp.progressDate;
                break;

            case SENT_FORM:
                SentForm sf = (SentForm) rhs.getData();
                date2 = sf.sentDate;
                break;

            case PHOTO:
                JobPhoto jp = (JobPhoto) rhs.getData();
                date2 = jp.sentDate;
                break;
        }
        // Arguments reversed to give newest first: a progress at 10:00 and a photo at 11:00
        // compare as positive, so the photo is placed first.
        return date2.compareTo(date1);
    }

    private void showGallery() {
        Intent i = new Intent(this, PictureGalleryActivity.class);
        i.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
        i.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
        startActivity(i);

    }

    /**
     * EvaluationUtility opens a new evaluation for this job; buildMenu offers this only while the
     * job is on site.
     */
    private void addEvaluation() {
        EvaluationUtility.showNewEvaluation(this, mJob);
    }

    protected void showEvaluations() {
        Intent i = new Intent(this, EvaluationListActivity.class);
        i.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
        startActivity(i);
    }

}
