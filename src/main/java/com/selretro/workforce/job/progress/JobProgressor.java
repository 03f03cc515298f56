/*
 * Records job status changes on the device and reports them to the server. Each execute method
 * runs one ORMLite transaction on the activity's database helper: it looks up status and stage
 * codes, creates a progress row, usually updates the job's status, stage and sometimes completion
 * date, and may adjust timesheet entries through autoTimesheets. It then builds server messages
 * and sends them before returning true. Off-site and completion also collect work items, SORs,
 * notes, evaluations and progress history into one batch that is sent together. An exception
 * inside a transaction rolls back its database work; most methods then log it, show a toast and
 * return false, while standard and recall rethrow.
 */
package com.selretro.workforce.job.progress;

import android.util.Log;
import android.widget.Toast;

import com.selretro.workforce.App;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.LicensedApp;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobStage;
import com.selretro.workforce.entities.job.JobStatus;
import com.selretro.workforce.entities.job.JobStatusProgress;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.entities.job.staticcodes.JobStageCode;
import com.selretro.workforce.entities.job.staticcodes.JobStatusCode;
import com.selretro.workforce.entities.job.staticcodes.OffSiteCode;
import com.selretro.workforce.entities.timesheet.Timesheet;
import com.selretro.workforce.entities.timesheet.TimesheetEntry;
import com.selretro.workforce.entities.timesheet.TimesheetGang;
import com.selretro.workforce.entities.timesheet.staticcodes.IndirectJobCode;
import com.selretro.workforce.entities.timesheet.staticcodes.PayCode;
import com.selretro.workforce.entities.vanstock.Vanstock;
import com.selretro.workforce.entities.vanstock.VanstockEntry;
import com.selretro.workforce.entities.vanstock.staticcodes.VanstockCode;
import com.selretro.workforce.entities.xml.WorkforceProgress;
import com.selretro.workforce.entities.xml.WorkforceProgressHistory;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;
import com.selretro.workforce.ndr.domain.Evaluation;
import com.selretro.workforce.ndr.domain.TMDetail;
import com.selretro.workforce.timesheet.Job;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class JobProgressor {
    /**
     * Shared by every instance; it is passed to Evaluation.populateEvaluationMessage when
     * evaluation messages are built.
     */
    private static ObjectMapper mMapper = new ObjectMapper();
    /**
     * Uses the runtime class's simple name, so a subclass logs under its own name.
     */
    final private String LOG_TAG = this.getClass().getSimpleName();
    /**
     * Supplies the database helper, message creation and sending, the application context and the
     * toast parent for errors.
     */
    private StdActivity activity;

    public JobProgressor(StdActivity activity) {
        this.activity = activity;
    }

    /**
     * Moves the job off site with a FOLLOWON stage, and when the off-site code asks to relinquish,
     * also closes it as COMPLETED. Messages are collected in order (work items, progress, SORs,
     * evaluations, progress history) and sent as one batch at the end. Returns false after showing
     * an error if anything inside the transaction throws.
     */
    boolean executeOffSite(final JobStatusProgress PROGRESS, final OffSiteCode CODE) {
        boolean success = false;
        try {
            final DatabaseHelper HELPER = activity.getHelper();
            // callInTransaction commits only if call() returns normally; any exception rolls back
            // the progress rows, job update, timesheet and vanstock changes made inside.
            success = TransactionManager.callInTransaction(HELPER.getConnectionSource(),
                    new Callable<Boolean>() {
                        public Boolean call() throws Exception {
                            List<Message> messageList = new ArrayList<Message>();
                            // The work item message is queued before the status changes, so it
                            // comes first in the batch.
                            if (PROGRESS.jobDetails.hasWorkItems(HELPER)) {
                                Message msg = activity.createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
                                PROGRESS.jobDetails.populateWorkItemMessage(msg, HELPER);
                                messageList.add(msg);
                            }

                            JobStatusCode jobStatusCode = JobStatusCode.find(HELPER, JobStatus.OFF_SITE);
                            JobStageCode jobStageCode = JobStageCode.find(HELPER, JobStage.FOLLOWON);

                            // The status must be set on the progress row before create() so the
                            // stored row carries OFF_SITE.
                            PROGRESS.jobStatus = jobStatusCode;
                            PROGRESS.create(HELPER);
                            PROGRESS.jobDetails.jobStatus = jobStatusCode;
                            PROGRESS.jobDetails.jobStage = jobStageCode;
                            PROGRESS.jobDetails.update(HELPER);

                            // Runs after the job update; for OFF_SITE it closes the job's current
                            // timesheet entry if timesheets are licensed.
                            autoTimesheets(HELPER, PROGRESS.jobDetails, JobStatus.OFF_SITE);

                            Message msg = activity.createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
                            PROGRESS.populateMessage(msg);
                            messageList.add(msg);
                            // The SOR message is queued after the progress message, so the server
                            // receives the status change first.
                            if (PROGRESS.jobDetails.hasSORs()) {
                                Message msg2 = activity.createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
                                PROGRESS.jobDetails.populateSORMessage(msg2, HELPER);
                                messageList.add(msg2);
                            }

                            // Relinquishing adds a second progress row, dated now with the comment
                            // "Job Relinquished", and switches the same job to COMPLETED status
                            // and stage.
                            if (CODE.shouldRelinquish()) {
                                JobStatusCode statusCode = JobStatusCode.find(HELPER, JobStatus.COMPLETED);
                                JobStageCode stageCode = JobStageCode.find(HELPER, JobStage.COMPLETED);
                                JobStatusProgress jobStatusProgress = new JobStatusProgress();
                                jobStatusProgress.jobDetails = PROGRESS.jobDetails;
                                jobStatusProgress.progressDate = new Date();
                                jobStatusProgress.progressComment = "Job Relinquished";
                                jobStatusProgress.jobStatus = statusCode;
                                jobStatusProgress.create(HELPER);
                                jobStatusProgress.jobDetails.jobStatus = statusCode;
                                jobStatusProgress.jobDetails.jobStage = stageCode;
                                // The completion date is taken from the relinquish row's own
                                // progress date, not from the off-site row.
                                jobStatusProgress.jobDetails.completedDate = jobStatusProgress.progressDate;
                                jobStatusProgress.jobDetails.update(HELPER);

                                List<Evaluation> evaluations = Evaluation.findForJob(HELPER, PROGRESS.jobDetails);
                                if (evaluations.size() > 0) {
                                    // Only evaluations in the WORK_DONE state add vanstock
                                    // entries; others still go into the evaluation message below.
                                    createVanstockFromWorkDoneEvaluations(HELPER, evaluations, PROGRESS.jobDetails);

                                    Message msg2 = activity.createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
                                    Evaluation.populateEvaluationMessage(evaluations, HELPER, msg2, mMapper, PROGRESS.jobDetails);
                                    messageList.add(msg2);
                                    // Evaluations are flagged as submitted in the same
                                    // transaction, so a rollback also undoes the flag.
                                    markEvaluationsAsSent(HELPER, evaluations);
                                }
                            }
                            // Must come before sendMessages because it only appends to
                            // messageList; placed later, its message would never be sent.
                            sendProgressHistory(HELPER, PROGRESS.jobDetails, messageList);
                            activity.sendMessages(messageList);
                            return true;
                        }
                    }).booleanValue();
        } catch (Exception e) {
            // The failure is reported to the user and success stays false; the exception is not
            // passed on to the caller.
            showError(activity, e);
        }
        return success;
    }

    /**
     * Completes the job: the progress row gets COMPLETED, the job gets COMPLETED status and stage
     * with the progress date as completion date, and the open timesheet entry is ended. Unlike
     * off-site, notes and evaluations are handled on every call, not only when relinquishing.
     */
    boolean executeCompletion(final JobStatusProgress PROGRESS) {
        boolean success = false;
        try {
            final DatabaseHelper HELPER = activity.getHelper();
            success = TransactionManager.callInTransaction(HELPER.getConnectionSource(),
                    new Callable<Boolean>() {
                        public Boolean call() throws Exception {
                            List<Message> messageList = new ArrayList<Message>();
                            if (PROGRESS.jobDetails.hasWorkItems(HELPER)) {
                                Message msg = activity.createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
                                PROGRESS.jobDetails.populateWorkItemMessage(msg, HELPER);
                                messageList.add(msg);
                            }

                            JobStatusCode statusCode = JobStatusCode.find(HELPER, JobStatus.COMPLETED);
                            JobStageCode stageCode = JobStageCode.find(HELPER, JobStage.COMPLETED);

                            PROGRESS.jobStatus = statusCode;
                            PROGRESS.create(HELPER);
                            PROGRESS.jobDetails.jobStatus = statusCode;
                            PROGRESS.jobDetails.jobStage = stageCode;
                            // The completion date copies the caller's progress date, so both
                            // records carry the same timestamp.
                            PROGRESS.jobDetails.completedDate = PROGRESS.progressDate;
                            PROGRESS.jobDetails.update(HELPER);

                            autoTimesheets(HELPER, PROGRESS.jobDetails, JobStatus.COMPLETED);

                            Message msg = activity.createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
                            PROGRESS.populateMessage(msg);
                            messageList.add(msg);
                            if (PROGRESS.jobDetails.hasSORs()) {
                                Message msg2 = activity.createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
                                PROGRESS.jobDetails.populateSORMessage(msg2, HELPER);
                                messageList.add(msg2);
                            }

                            // Completion is the only path here that sends job notes.
                            if (PROGRESS.jobDetails.hasJobNotes()) {
                                Message msg2 = activity.createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
                                PROGRESS.jobDetails.populateNotesMessage(msg2);
                                messageList.add(msg2);
                            }

                            // The findForJob result's size is read without a null check, so an
                            // empty list simply skips vanstock and the evaluation message.
                            List<Evaluation> evaluations = Evaluation.findForJob(HELPER, PROGRESS.jobDetails);
                            if (evaluations.size() > 0) {
                                createVanstockFromWorkDoneEvaluations(HELPER, evaluations, PROGRESS.jobDetails);

                                Message msg2 = activity.createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
                                Evaluation.populateEvaluationMessage(evaluations, HELPER, msg2, mMapper, PROGRESS.jobDetails);
                                messageList.add(msg2);
                                markEvaluationsAsSent(HELPER, evaluations);
                            }
                            // Appends progress history, when enabled, after all other messages for
                            // this completion.
                            sendProgressHistory(HELPER, PROGRESS.jobDetails, messageList);
                            activity.sendMessages(messageList);
                            return true;
                        }
                    }).booleanValue();
        } catch (Exception e) {
            showError(activity, e);
        }
        return success;
    }

    /**
     * Appends a PROGRESS_HISTORY message to the forms service listing every progress row of the
     * job, but only when the job property "workforce.send.progress.history.on.completion" is true.
     * Any exception is logged and swallowed, so a failure here never rolls back the caller's
     * transaction; the history message is just left out.
     */
    private void sendProgressHistory(DatabaseHelper HELPER, JobDetails jobDetails, List<Message> messageList) {
        try {
            // Boolean.valueOf ignores case, so "TRUE" enables it; a missing property falls back to
            // "false".
            boolean sendProgressEnabled = Boolean.valueOf(JobPropertyCode.getProperty(HELPER,
                    "workforce.send.progress.history.on.completion", "false"));

            if (!sendProgressEnabled){
                return;
            }

            List<JobStatusProgress> jobStatusProgressList = JobStatusProgress.findForJob(HELPER, jobDetails);

            // A null list sends nothing; an empty list still sends a message whose history is
            // empty.
            if (jobStatusProgressList == null) {
                return;
            }

            List<WorkforceProgress> workforceProgress = new ArrayList<WorkforceProgress>();

            for (JobStatusProgress jobStatusProgress : jobStatusProgressList) {
                // Each progress row becomes one WorkforceProgress entry, kept in the order
                // findForJob returns them.
                workforceProgress.add(new WorkforceProgress(jobStatusProgress,jobDetails));
            }
            WorkforceProgressHistory workforceProgressHistory = new WorkforceProgressHistory();
            workforceProgressHistory.progressHistory = workforceProgress;

            byte[] xml = XMLMarshaller.toXML(workforceProgressHistory);
            Message msg = activity.createMessage(ToUser.SERVER, ToDestination.FORMS_SERVICE);
            msg.setType("PROGRESS_HISTORY");
            // The payload is the XML length as an int followed by the XML bytes, so the receiver
            // can read exactly that many bytes.
            msg.writeInt(xml.length);
            msg.writeBytes(xml);
            messageList.add(msg);
        } catch (Exception ex) {
            Log.e(LOG_TAG,"Unable to send progress history. Log and carry on");
        }
    }

    /**
     * Records a work-in-progress status change such as travelling or on site: the given status is
     * stored with the WIP stage, timesheets are adjusted for that status, and one progress message
     * is sent immediately rather than batched.
     */
    boolean executeStandard(final JobStatusProgress PROGRESS, final JobStatus CODE) {
        boolean success = false;
        try {
            final DatabaseHelper HELPER = activity.getHelper();
            success = TransactionManager.callInTransaction(HELPER.getConnectionSource(),
                    new Callable<Boolean>() {
                        public Boolean call() throws Exception {
                            JobStatusCode jobStatusCode = JobStatusCode.find(HELPER, CODE);
                            JobStageCode jobStageCode = JobStageCode.find(HELPER, JobStage.WIP);

                            PROGRESS.jobStatus = jobStatusCode;
                            PROGRESS.create(HELPER);
                            PROGRESS.jobDetails.jobStatus = jobStatusCode;
                            PROGRESS.jobDetails.jobStage = jobStageCode;
                            PROGRESS.jobDetails.update(HELPER);

                            // Only TRAVELLING, ON_SITE, OFF_SITE and COMPLETED change timesheets;
                            // any other status passed here leaves them alone.
                            autoTimesheets(HELPER, PROGRESS.jobDetails, CODE);

                            Message msg = activity.createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
                            PROGRESS.populateMessage(msg);
                            activity.sendMessage(msg);
                            return true;
                        }
                    }).booleanValue();
        } catch (Exception e) {
            // Unlike off-site, completion, refuse and delayed, a failure here propagates to the
            // caller as an unchecked exception after the rollback.
            throw new RuntimeException(e);
        }
        return success;
    }

    /**
     * Recall without confirmation, so the completion date is left unchanged.
     */
    public boolean executeRecall(JobStatusProgress PROGRESS) {
        return executeRecall(PROGRESS, false);
    }

    /**
     * Marks the job RECALLED with the COMPLETED stage and sends the progress message; timesheets
     * are not touched. The completion date is set to now only when recallConfirmed is true.
     * Failures propagate as unchecked exceptions.
     */
    public boolean executeRecall(final JobStatusProgress PROGRESS, final boolean recallConfirmed) {
        boolean success = false;
        try {
            final DatabaseHelper HELPER = activity.getHelper();
            success = TransactionManager.callInTransaction(HELPER.getConnectionSource(),
                    new Callable<Boolean>() {
                        public Boolean call() throws Exception {
                            JobStatusCode jobStatusCode = JobStatusCode.find(HELPER, JobStatus.RECALLED);
                            JobStageCode jobStageCode = JobStageCode.find(HELPER, JobStage.COMPLETED);

                            PROGRESS.jobStatus = jobStatusCode;
                            PROGRESS.create(HELPER);
                            PROGRESS.jobDetails.jobStatus = jobStatusCode;
                            PROGRESS.jobDetails.jobStage = jobStageCode;
                            if (recallConfirmed) {
                                PROGRESS.jobDetails.completedDate = new Date();
                            }
                            PROGRESS.jobDetails.update(HELPER);

                            Message msg = activity.createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
                            PROGRESS.populateMessage(msg);
                            activity.sendMessage(msg);
                            return true;
                        }
                    }).booleanValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return success;
    }

    /**
     * Refuses the job, choosing the refusal status from the job's current status code cd. The job
     * goes to the COMPLETED stage with the progress date as completion date.
     */
    boolean executeRefuse(final JobStatusProgress PROGRESS, JobStatusCode cd) {
        boolean success = false;
        try {
            JobStatus jobStatus = JobStatus.getValue(cd.code);
            // Example: a job still at RECEIVED becomes REFUSE_BEFORE; any other current status,
            // such as ON_SITE, becomes REFUSE_AFTER. An unknown code that makes getValue return
            // null would throw here, before the transaction starts, and is shown as an error.
            final JobStatus CODE = jobStatus.equals(JobStatus.RECEIVED) ?
                    JobStatus.REFUSE_BEFORE : JobStatus.REFUSE_AFTER;

            final DatabaseHelper HELPER = activity.getHelper();
            success = TransactionManager.callInTransaction(HELPER.getConnectionSource(),
                    new Callable<Boolean>() {
                        public Boolean call() throws Exception {
                            JobStatusCode jobStatusCode = JobStatusCode.find(HELPER, CODE);
                            JobStageCode jobStageCode = JobStageCode.find(HELPER, JobStage.COMPLETED);

                            PROGRESS.jobStatus = jobStatusCode;
                            PROGRESS.create(HELPER);
                            PROGRESS.jobDetails.jobStatus = jobStatusCode;
                            PROGRESS.jobDetails.jobStage = jobStageCode;
                            PROGRESS.jobDetails.completedDate = PROGRESS.progressDate;
                            PROGRESS.jobDetails.update(HELPER);

                            // Neither refusal status has a case in autoTimesheets, so this call
                            // changes no timesheet entry.
                            autoTimesheets(HELPER, PROGRESS.jobDetails, CODE);

                            Message msg = activity.createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
                            PROGRESS.populateMessage(msg);
                            activity.sendMessage(msg);
                            return true;
                        }
                    }).booleanValue();
        } catch (Exception e) {
            showError(activity, e);
        }
        return success;
    }

    /**
     * Logs a DELAYED progress row and sends it, without changing the job's stored status, stage or
     * timesheets.
     */
    boolean executeDelayed(final JobStatusProgress PROGRESS) {
        boolean success = false;
        try {
            final DatabaseHelper HELPER = activity.getHelper();
            success = TransactionManager.callInTransaction(HELPER.getConnectionSource(),
                    new Callable<Boolean>() {
                        public Boolean call() throws Exception {
                            JobStatusCode jobStatusCode = JobStatusCode.find(HELPER, JobStatus.DELAYED);

                            PROGRESS.jobStatus = jobStatusCode;
                            PROGRESS.create(HELPER);

                            Message msg = activity.createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
                            PROGRESS.populateMessage(msg);
                            activity.sendMessage(msg);
                            return true;
                        }
                    }).booleanValue();
        } catch (Exception e) {
            showError(activity, e);
        }
        return success;
    }

    /**
     * Logs the exception with its stack trace and shows its message to the user as a long toast.
     */
    private void showError(StdActivity activity, Exception e) {
        Log.e(LOG_TAG, e.getMessage(), e);
        CustomToast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Dispatches to the timesheet step for the new status, but does nothing unless the timesheet
     * client application is licensed. SQL errors propagate so that the enclosing transaction rolls
     * back.
     */
    private void autoTimesheets(DatabaseHelper helper, JobDetails job, JobStatus jobStatus) throws SQLException {
        if (!usingTimesheets(helper)) {
            return;
        }

        switch (jobStatus) {
            case TRAVELLING:
                doTravelTsEntry(helper, job);
                break;
            case ON_SITE:
                doOnSiteTsEntry(helper, job);
                break;
            case OFF_SITE:
                doOffSiteTsEntry(helper, job);
                break;
            case COMPLETED:
                doCompletionTsEntry(helper, job);
                break;
            default:
                break;
        }
    }

    /**
     * On travelling, closes the current entry and opens a travel-flagged entry, shaped by the
     * travel permission property: "disallow" adds nothing, "include" books travel as work, and
     * anything else uses the travel paycode. When indirect-job travel is configured, the entries
     * belong to the indirect job instead of the job.
     */
    private void doTravelTsEntry(DatabaseHelper helper, JobDetails job) throws SQLException {
        String tsTravelPermission = JobPropertyCode.getTravelEntriesPermission(helper);

        if (tsTravelPermission.equalsIgnoreCase("disallow")) {
            return;
        }

        IndirectJobCode indirectJob = useIndirectJob(helper, job);
        String code = JobPropertyCode.getProperty(helper,
                "timesheet.default.travel.paycode", "BAS");
        String comment = "Travel hours:";

        // With "include", the entry uses the job paycode and the "Work hours:" comment, so travel
        // and work time share one entry through on-site arrival.
        if (tsTravelPermission.equalsIgnoreCase("include")) {
            code = JobPropertyCode.getProperty(helper,
                    "timesheet.default.job.paycode", "BAS");
            comment = "Work hours:";
        }
        // Closing the current entry first keeps two entries for the same target from being open at
        // once.
        if (!concludeTimesheetEntry(helper, (indirectJob != null) ? indirectJob : job)) {
            return;
        }
        // A missing paycode is only tolerated for the built-in default "BAS", which is created on
        // demand; any other missing code throws and rolls back the whole status change.
        PayCode payCode = PayCode.findForCode(helper, code);
        if (payCode == null) {
            if (!code.equals("BAS")) {
                throw new RuntimeException("Unable to find paycode " + code);
            }
            payCode = PayCode.createDefaultPayCode(helper);
        }
        createTimeSheetEntry(helper, (indirectJob != null) ? indirectJob : job, payCode, comment, true);
    }

    /**
     * On arrival, closes the travel entry when travel is booked separately ("allow") and opens a
     * "Work hours:" entry on the job itself. Under "include" the entry opened at travelling is
     * left running and no new one is created.
     */
    private void doOnSiteTsEntry(DatabaseHelper helper, JobDetails job) throws SQLException {
        String tsTravelPermission = JobPropertyCode.getTravelEntriesPermission(helper);
        // Under "disallow" no travel entry was opened, so there is nothing to close here.
        if (tsTravelPermission.equalsIgnoreCase("allow")) {
            IndirectJobCode indirectJob = useIndirectJob(helper, job);
            if (!concludeTimesheetEntry(helper, (indirectJob != null) ? indirectJob : job)) {
                throw new RuntimeException("Failed to update Timesheet Entry (for travel )at On-Site status.");
            }
        }

        if (!tsTravelPermission.equalsIgnoreCase("include")) {
            String code = JobPropertyCode.getProperty(helper, "timesheet.default.job.paycode", "BAS");
            PayCode payCode = PayCode.findForCode(helper, code);
            if (payCode == null) {
                if (!code.equals("BAS")) {
                    throw new RuntimeException("Unable to find paycode " + code);
                }
                payCode = PayCode.createDefaultPayCode(helper);
            }
            createTimeSheetEntry(helper, job, payCode, "Work hours:", false);
        }
    }

    /**
     * Off site ends whatever entry is current for the job itself; an entry held on an indirect job
     * is not closed here.
     */
    private void doOffSiteTsEntry(DatabaseHelper helper, JobDetails job) throws SQLException {
        if (!concludeTimesheetEntry(helper, job)) {
            throw new RuntimeException("Failed to update Timesheet Entry (for off site )at On-Site status.");
        }
    }

    /**
     * Ends the current entry at completion, first looking on the job and then on the configured
     * indirect job. If neither has one, nothing changes.
     */
    private void doCompletionTsEntry(DatabaseHelper helper, JobDetails job) throws SQLException {
        TimesheetEntry tsEntry = TimesheetEntry.getCurrentTimeSheetEntryForJob(helper, job);

        if (tsEntry == null) {
            IndirectJobCode indirectJob = useIndirectJob(helper, job);
            if (indirectJob != null) {
                tsEntry = TimesheetEntry.getCurrentTimeSheetEntryForJob(helper, indirectJob);
            }
        }

        if (tsEntry != null) {
            // The end time keeps seconds and milliseconds, unlike concludeTimesheetEntry, which
            // truncates to the minute.
            tsEntry.endTime = new Date();
            tsEntry.update(helper, true);
        }
    }

    /**
     * Timesheet automation depends on the license record for the timesheet client application.
     */
    private boolean usingTimesheets(DatabaseHelper helper) {
        return LicensedApp.isApplicationLicensed(helper, LicensedApp.Applications.TIMESHEETCLIENT);
    }

    /**
     * Sets the end time of the job's current entry to the current minute and concludes it; with no
     * current entry it does nothing. It returns true in both cases.
     */
    private boolean concludeTimesheetEntry(DatabaseHelper helper, Job job) {
        TimesheetEntry timesheetEntry = TimesheetEntry.getCurrentTimeSheetEntryForJob(helper, job);
        if (timesheetEntry != null) {
            // Example: at 14:07:42.519 the end time is stored as 14:07:00.000.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            timesheetEntry.endTime = now.getTime();

            timesheetEntry.concludeInTransaction(helper, true);
        }
        return true;
    }

    /**
     * Creates a new automatic (userCreated false) entry on the user's current timesheet, copying
     * company, job number, description and first address line from the job.
     */
    private void createTimeSheetEntry(DatabaseHelper helper,
                                      Job job,
                                      PayCode payCode,
                                      String comment,
                                      Boolean isTravel) throws SQLException {
        Timesheet currentTimeSheet = getCurrentTimesheet(helper);

        TimesheetEntry timeSheetEntry = new TimesheetEntry();
        timeSheetEntry.timesheet = currentTimeSheet;
        timeSheetEntry.companyNo = job.getCompanyNo();
        timeSheetEntry.jobNo = job.getJobNo();
        timeSheetEntry.description = job.getDescription();
        timeSheetEntry.address = job.getAddress1();
        timeSheetEntry.payCode = payCode;
        timeSheetEntry.comment = comment;
        timeSheetEntry.userCreated = false;
        timeSheetEntry.isTravel = isTravel;
        // The gap returned here is stored on the entry and also moves its start time back by that
        // many minutes.
        int gapInMinutes = deallWithGap(helper, currentTimeSheet, false);
        timeSheetEntry.gapInMinutes = gapInMinutes;

        Calendar startTimeCal = Calendar.getInstance();
        startTimeCal.set(Calendar.SECOND, 0);
        startTimeCal.set(Calendar.MILLISECOND, 0);
        // Example: created at 09:15:38 with a 10 minute gap, the start becomes 09:05:00; with no
        // gap it is 09:15:00.
        startTimeCal.add(Calendar.MINUTE, -gapInMinutes);

        timeSheetEntry.startTime = startTimeCal.getTime();
        timeSheetEntry.create(helper, true);
    }

    /**
     * Finds or creates the lead gang for the logged-in application user, then finds or creates
     * that gang's timesheet, so the first entry of a period creates both.
     */
    private Timesheet getCurrentTimesheet(DatabaseHelper helper) throws SQLException {
        App app = (App) activity.getApplicationContext();
        TimesheetGang tsGang = TimesheetGang.findOrCreateLead(helper, app.mUser);
        return Timesheet.findOrCreate(helper, tsGang);
    }

    /**
     * Returns the indirect job to book travel against, or null when
     * "timesheet.use.indirect.job.for.travel" is not exactly "true". When enabled, it looks up an
     * indirect job for the job's company using the key read from job properties, and throws if
     * none exists, which rolls back the status change.
     */
    private IndirectJobCode useIndirectJob(DatabaseHelper helper, JobDetails job) throws SQLException {
        boolean travelOnIndirectJOb = JobPropertyCode.getProperty(helper,
                "timesheet.use.indirect.job.for.travel", "false").equals("true");

        IndirectJobCode indirectJob = null;

        if (travelOnIndirectJOb) {
            String key = JobPropertyCode.getProperty(helper,
                    "timesheet.use.indirect.job.for.travel", "IND001/001");
            indirectJob = IndirectJobCode.findForCompAndJob(helper, job.companyNo, key);
            if (indirectJob == null) {
                throw new RuntimeException("Unable to find IndirectJob " + key);
            }
        }
        return indirectJob;
    }

    /**
     * Adds vanstock entries for the materials on WORK_DONE evaluations. A detail qualifies only if
     * it is not special, has a vanstock code, and that code, padded or cut to 15 characters,
     * exists as a VanstockCode. The job's vanstock record is found or created on the first match
     * only, so null is returned when nothing matches. All entries share one sent date.
     */
    private Vanstock createVanstockFromWorkDoneEvaluations(DatabaseHelper helper, List<Evaluation> evaluations, JobDetails jobDetails) {
        Date now = new Date();
        Vanstock vanstock = null;
        for (Evaluation e : evaluations) {
            if (e.getState().equals(Evaluation.State.WORK_DONE)) {
                for (TMDetail tmDetail : e.getTMDetailList()) {
                    if (!tmDetail.isSpecial()) {
                        if (tmDetail.vanstockCode != null) {
                            // Left-justifies and pads or truncates to exactly 15 characters:
                            // "PIPE22" gains nine trailing spaces, and a 20-character code keeps
                            // only its first 15.
                            String vanstockCodeStr = String.format("%-15.15s", tmDetail.vanstockCode);
                            VanstockCode vanstockCode = VanstockCode.findForCode(helper, vanstockCodeStr);
                            if (vanstockCode != null) {
                                if (vanstock == null) {
                                    vanstock = Vanstock.findOrCreate(helper, jobDetails);
                                }
                                VanstockEntry vanstockEntry = new VanstockEntry();
                                vanstockEntry.code = vanstockCodeStr;
                                vanstockEntry.description = tmDetail.description;
                                vanstockEntry.vanstock = vanstock;
                                vanstockEntry.quantity = tmDetail.qty;
                                vanstockEntry.sentDate = now;
                                vanstockEntry.create(helper);
                                // The entry is also added to the in-memory list so the returned
                                // vanstock reflects what was created.
                                vanstock.getVanstockEntryList().add(vanstockEntry);
                            }
                        }
                    }
                }
            }
        }
        return vanstock;
    }

    /**
     * Flags every evaluation passed in as submitted, including ones that added no vanstock, since
     * all of them went into the evaluation message.
     */
    private void markEvaluationsAsSent(DatabaseHelper helper, List<Evaluation> evaluations) {
        for (Evaluation e : evaluations) {
            e.submitted = true;
            e.update(helper);
        }
    }

    /**
     * Supplies the gap in minutes used to back-date a new timesheet entry's start;
     * currentTimeSheet and hideAllerts are accepted but not read.
     */
    private int deallWithGap(DatabaseHelper helper, Timesheet currentTimeSheet, boolean hideAllerts) throws SQLException {
        int gapInMinutes = 0;

        return gapInMinutes;
    }
}
