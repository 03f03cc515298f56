/*
 * Reopens a previously sent form for editing. The SentForm is loaded by id and its stored XML is
 * parsed, then SentFormUtils copies each dataset into the form database under the job number
 * before FormActivity is opened. If rows for that job number already exist, a dialog lets the user
 * load the existing data or delete it and reload the sent data. If the form template id can't be
 * found, FormSelectionActivity is started in pick mode with request code 150 so the user can
 * choose a template. switchingToUnsentForm carries the dialog choice through to the formCopied
 * extra.
 */
package com.selretro.workforce.job.form;

import android.content.DialogInterface;
import android.content.Intent;

import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.SentForm;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCode;
import com.selretro.workforce.form.Component;
import com.selretro.workforce.form.FormActivity;
import com.selretro.workforce.form.FormDatabaseHelper;
import com.selretro.workforce.form.Loader;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

public class SentFormHelper {
    private StdActivity mContext;
    private int mJobId;

    private int mSentFormId;
    /**
     * Set by the option dialog buttons and read in showTheFormAfterValidation to choose the
     * formCopied extra.
     */
    private boolean switchingToUnsentForm = false;

    public SentFormHelper(StdActivity context, int jobId, int sentFormId) {
        mContext = context;
        mJobId = jobId;
        mSentFormId = sentFormId;
    }

    public void showForm() {
        // The sent form is read fresh from the main database on each call.
        SentForm sentForm = SentForm.findForId(mContext.getHelper(), mSentFormId);
        showForm(sentForm);
    }

    private void showForm(SentForm sentForm) {

        FormDatabaseHelper dbHelper = null;
        try {
            dbHelper = new FormDatabaseHelper(mContext);

            Component xmlDocument = Loader.parse(sentForm.sentXml);
            SentFormUtils sfu = new SentFormUtils(dbHelper);

            Map<String, Component> xmlDataSets = sfu.getFormComponents(xmlDocument);
            // The copy runs only when no dataset table already holds rows for this job number;
            // otherwise the user must choose how to proceed.
            if (sfu.okToCopy(xmlDataSets, sentForm.jobDetails.jobNo)) {
                // A failed copy rolls its transaction back and returns false, so the form is not
                // opened.
                if (sfu.copySentForm(xmlDataSets, sentForm.jobDetails.jobNo)) {
                    showTheForm(sentForm);
                }
            } else {
                showOptions(sentForm);
            }
        } catch (SQLException e) {
            // Checked database and parse errors are rethrown unchecked.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // The form database helper is closed on every path, including when the options dialog
            // has just been shown; deleteAndLoad opens its own helper later.
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

    protected void showTheForm(final SentForm sentForm) {
        FormDetailCode formDetailCode = FormDetailCode.findForId(mContext.getHelper(), sentForm.formDetailId);
        // No template exists for the stored formDetailId, so the user is asked to choose one.
        if (formDetailCode == null) {
            new CustomDialog(mContext)
                    .setTitle("Form template not found")
                    .setMessage("The form id against the sent form has change.\nPlease select from list")
                    .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(mContext, FormSelectionActivity.class);
                            // In pick mode FormSelectionActivity returns the chosen formId
                            // together with this sent form id, and request code 150 identifies
                            // that result to the calling activity.
                            intent.putExtra("com.selretro.workforce.intent.extra.SENT_FORM_ID", sentForm.id);
                            intent.putExtra("showClose", true);
                            intent.putExtra("returnIdOnly", true);
                            mContext.startActivityForResult(intent, 150);
                        }
                    })
                    .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        } else {
            // The template exists, so the form is opened directly.
            showTheFormAfterValidation(sentForm);
        }
    }

    /**
     * Re-reads the sent form by mSentFormId before opening it.
     */
    public void showTheFormAfterValidation() {
        SentForm sentForm = SentForm.findForId(mContext.getHelper(), mSentFormId);
        showTheFormAfterValidation(sentForm);
    }

    private void showTheFormAfterValidation(SentForm sentForm) {
        Intent intent = new Intent(mContext, FormActivity.class);
        intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJobId);
        intent.putExtra("formId", sentForm.formDetailId);
        intent.putExtra("formCopied", true);
        // This later putExtra replaces the earlier value, so formCopied is false only when the
        // user chose to load the existing data.
        if (switchingToUnsentForm) {
            intent.putExtra("formCopied", false);
        } else {
            intent.putExtra("formCopied", true);
        }
        intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", mContext.getString(R.string.jb_job_view));
        mContext.startActivity(intent);
    }

    /**
     * The negative button keeps the data already stored for the job. The positive button deletes
     * it and copies the sent data in its place.
     */
    protected void showOptions(final SentForm sentForm) {
        new CustomDialog(mContext)
                .setTitle("Warning - Form Exists")
                .setMessage(mContext.getString(R.string.sent_form_text))
                .setNegativeButton(mContext.getString(R.string.sent_form_load), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Loading without copying makes FormActivity get formCopied=false.
                        switchingToUnsentForm = true;
                        showTheForm(sentForm);
                    }
                })
                .setPositiveButton(mContext.getString(R.string.sent_form_delete_load), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deleting and reloading counts as a copy, so formCopied stays true.
                        switchingToUnsentForm = false;
                        deleteAndLoad();
                    }
                })

                .show();
    }

    private void loadExisting(SentForm sentForm) {
        Intent intent = new Intent(mContext, FormActivity.class);
        intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJobId);
        intent.putExtra("formId", sentForm.formDetailId);
        intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", mContext.getString(R.string.jb_job_view));
        mContext.startActivity(intent);
    }

    /**
     * Re-reads the sent form by mSentFormId and copies it without the okToCopy check; copySentForm
     * deletes the job's rows in each table before inserting.
     */
    private void deleteAndLoad() {
        FormDatabaseHelper dbHelper = null;
        try {
            dbHelper = new FormDatabaseHelper(mContext);

            SentForm sentForm = SentForm.findForId(mContext.getHelper(), mSentFormId);
            Component xmlDocument = Loader.parse(sentForm.sentXml);
            SentFormUtils sfu = new SentFormUtils(dbHelper);
            Map<String, Component> xmlDataSets = sfu.getFormComponents(xmlDocument);
            if (sfu.copySentForm(xmlDataSets, sentForm.jobDetails.jobNo)) {
                showTheForm(sentForm);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }
}
