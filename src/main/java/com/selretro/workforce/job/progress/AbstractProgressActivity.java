/*
 * Drives the forms-and-photos step around a job status change, for subclasses that supply a status
 * code and the update itself. On creation it loads the job named in the intent and picks the form
 * trigger for that status, preferring one whose work type matches the job and falling back to one
 * with an empty work type. A subclass calls checkFormsBefore or checkFormsAfter, and the trigger's
 * settings then decide whether a form, a job photo, both or neither are needed in that phase. The
 * flow moves through dialogs and child activities whose results come back through
 * onActivityResult, with the mDo, mPhoto and mFormSent flags carrying state between those
 * callbacks. A completed flow ends in continueProgression, which hands control to the before or
 * after hook chosen by mBefore; abandoning a mandatory step ends in mandatoryActionCancelled.
 * checkOrdersBefore separately holds progression until van stock is sent and can offer van stock
 * or special-order screens.
 */
package com.selretro.workforce.job.progress;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selretro.workforce.App;
import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.LicensedApp;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCode;
import com.selretro.workforce.entities.job.staticcodes.FormTriggerCode;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.entities.vanstock.Vanstock;
import com.selretro.workforce.form.FormActivity;
import com.selretro.workforce.job.JobPhotoActivity;
import com.selretro.workforce.job.form.FormSelectionActivity;
import com.selretro.workforce.req.ReqJobActivity;
import com.selretro.workforce.vanstock.VanstockEntryListForJobActivity;

import java.sql.SQLException;
import java.util.List;

public abstract class AbstractProgressActivity extends StdActivity
{
	private final String LOG_TAG = getClass().getSimpleName();
	/**
	 * Job loaded in loadJob; it can be null when no job matches the id, which onCreate and
	 * showForm check, while the order, photo and van stock methods use it without a check and so
	 * expect a loaded job.
	 */
	protected JobDetails mJob;

    /**
     * Status code whose form triggers apply to this screen; onCreate queries triggers with it and
     * showForm compares it with 800 to pick the back label.
     */
    protected abstract Integer getStatusCode();
    /**
     * Not called by this class; a subclass invokes it once its own preconditions pass.
     */
    protected abstract void allowUpdate();

    // Intent startup constants
    public static final int SHOW_PLANT_WARNINGS = 0;  public static final int SHOW_PLANT_FORMS = 1;

    /**
     * Trigger chosen in onCreate; null means this status has no form or photo step, so
     * checkFormsBefore and checkFormsAfter go straight to continueProgression.
     */
    private FormTriggerCode mFormTrigger;
    /**
     * Specific form to open; null makes showForm open the form selection list instead, as happens
     * when the trigger's form name is empty or ALL or the lookup failed.
     */
    private FormDetailCode mFormDetail;
    /**
     * True during the before-update phase; completeForms matches timings against it and
     * continueProgression uses it to pick the hook.
     */
    private boolean mBefore;
    /**
     * Latches true after the photo screen reports a photo that was not cancelled; onActivityResult
     * only ever raises it.
     */
    private boolean mPhotoTaken = false;
    /**
     * Set once the photo screen has returned; from then on doPhotos only asks again after a
     * successful photo.
     */
    private boolean mPhotoActioned = false;
    private boolean mMandatoryAbort = false;
    /**
     * Result of the most recent photo screen only; overwritten on each return.
     */
    private boolean mPhotoCancelled = false;
    /**
     * Steps still pending in the current phase; completeForms sets both, and each handler clears
     * its own flag when done or declined before handing over to the other.
     */
    private boolean mDoForms = false;
    private boolean mDoPhotos = false;
    /**
     * Sticky: once any form screen reports sent, later returns without a sent form still count as
     * sent.
     */
    private boolean mFormSent = false;


    /**
     * With no extras at all the activity finishes and mJob stays null; a missing id key reads as 0
     * through Bundle.getInt.
     */
    protected void loadJob() throws SQLException
    {
        Bundle extras = getIntent().getExtras();
        if (extras == null)
        {
            finish();
            return;
        }

        int jobIdx = extras.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
        mJob = JobDetails.findForId(getHelper(), jobIdx);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            loadJob();

            String workType = "";
            if (mJob != null) workType = mJob.getWorkType((App)getApplicationContext());

            getStatusCode();

            List<FormTriggerCode> ftcl = FormTriggerCode.findForStatusCode(getHelper(), getStatusCode());
            // Work-type-specific trigger wins: with triggers for work types "" and "A", a job of
            // type A gets the A trigger, a job of any other type gets the "" trigger, and with no
            // "" trigger none is chosen.
            if (ftcl.size() > 0)
            {
                if (!workType.equals("")) { // Do work type specific first.
                    for (FormTriggerCode ftc : ftcl) {
                        if (ftc.getWorkType().equals(workType)) {
                            mFormTrigger = ftc;
                            break;
                        }
                    }
                }
                if (mFormTrigger == null) { // Then the generic if no joy.
                    for (FormTriggerCode ftc : ftcl) {
                        if (ftc.getWorkType().equals("")) {
                            mFormTrigger = ftc;
                            break;
                        }
                    }
                }
            }

            // A form name that is empty or ALL leaves mFormDetail null so the user chooses from
            // the form list.
            if ((mFormTrigger != null) && !mFormTrigger.formName.equals("") && !mFormTrigger.formName.equalsIgnoreCase("ALL"))
                mFormDetail = FormDetailCode.findForFormName(getHelper(), mFormTrigger.formName);
        }
        catch (SQLException e)
        {
            // On a lookup failure both are cleared, so the screen behaves as if no trigger
            // applied.
            Log.e(LOG_TAG, e.getMessage(), e);
	  		mFormTrigger = null;
        	mFormDetail = null;
        }
    }


    protected void checkOrdersBefore()
    {
        // Stops at the first van stock record for the job that is not fully sent and shows a
        // dialog whose only button opens the van stock screen; the return skips the requisition
        // prompts in that case.
        for (Vanstock vanstock: Vanstock.findForJob(getHelper(), mJob))
        {
            if (!vanstock.allSent())
            {
                new CustomDialog(this, true)
                    .setTitle("Found Unsent Van Stock")
                    .setMessage("Van stock must be submitted before progressing.")
        
                    .setPositiveButtonKeepText("Continue", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            orderVanstockNow();
                        }
                    }).show();
                return;
            }
        }

        // The else below belongs to the licence check, not this property check, so when the
        // property is not "true" neither checkVanstock nor checkReqs runs; with it on, a van stock
        // licence shows the van stock reminder first, whose Continue leads to checkReqs.
        String reqInUse = JobPropertyCode.getProperty(getHelper(), "requisition.confirmation.prompts.inuse", "false");
        if (reqInUse.equalsIgnoreCase("true"))
	    if (LicensedApp.isApplicationLicensed(getHelper(), LicensedApp.Applications.VANSTOCKCLIENT))
                checkVanstock();
            else checkReqs();
    }

    
    protected void orderVanstockNow()
    {
        // Fetches or creates the job's van stock record, opens its entry list and finishes this
        // screen, so progression does not carry on here.
        Vanstock vanstock = Vanstock.findOrCreate(getHelper(), mJob);
        Intent intent = new Intent(this, VanstockEntryListForJobActivity.class);
        intent.putExtra("com.selretro.workforce.intent.extra.VANSTOCK_ID", vanstock.id);
        intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
        intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
        startActivity(intent);
        finish();
    }


    private void checkVanstock()
    {
        new CustomDialog(this)
                .setTitle("Please Select")
                .setMessage("Please ensure all van stock used has been allocated.")

                .setPositiveButtonKeepText("Van Stock", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        orderVanstockNow();
                    }
                })
                .setNegativeButtonKeepText("Continue", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        checkReqs();
                    }
                })
                .show();
    }


    private void checkReqs()
    {
        // Special ordering is offered only when the order client is licensed; otherwise nothing is
        // shown.
        if (LicensedApp.isApplicationLicensed(getHelper(), LicensedApp.Applications.ORDERCLIENT))
        {
            new ConfirmOrderSpecialsDialog(this).show();
        }
    }

    
    /**
     * Raise Order leaves for the requisition screen; the Continue listener does nothing further.
     */
    class ConfirmOrderSpecialsDialog extends CustomDialog
    {
        public ConfirmOrderSpecialsDialog(Context ctx)
        {
            super(ctx);
            setTitle("Please Confirm");
            setMessage("Do you wish to order special items?");

            setPositiveButtonKeepText("Raise Order", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    orderSpecialsNow();
                }
            });

            setNegativeButtonKeepText("Continue", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {

                }
            });
        }
    }
    
    
    protected void orderSpecialsNow() {
        // Opens the requisition screen for the job and finishes this one.
        Intent intent = new Intent(this, ReqJobActivity.class);
        intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
        intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
        startActivity(intent);
        finish();
    }

    
    protected void checkFormsBefore ()
    {
    	// mBefore must be set before completeForms, which compares timings against it, and before
    	// continueProgression, which uses it to pick the hook.
    	mBefore = true;

        if (mFormTrigger != null)
            completeForms();
        else
            continueProgression();
	}

    
    protected void checkFormsAfter ()
    {
    	// After-phase counterpart; without a trigger it goes straight to continueProgressionAfter.
    	mBefore = false;

        if (mFormTrigger != null)
            completeForms();
        else
            continueProgression();
    }


	protected void mandatoryActionCancelled()
	{
		// Used when the user abandons a mandatory form or photo; closes without setting a result,
		// so the caller sees the default cancelled result unless one was set earlier.
		finish();
	}


	protected void continueProgressionAfter ()
	{
        // Final step of the after phase: reports RESULT_OK to the caller and closes.
        setResult(RESULT_OK, new Intent());
        finish();
	}


    /**
     * Hook for subclasses to run the work that follows the before phase; empty here.
     */
    protected void continueProgressionBefore()
    {

    }
    
    
    private void completeForms()
    {
        String forceForm = mFormTrigger.forceForm, jobPhoto = mFormTrigger.jobPhoto;
		String formTiming = mFormTrigger.formTiming, photoTiming = mFormTrigger.photoTiming;
		// Nothing configured for either phase, so skip straight on.
		if (forceForm.equalsIgnoreCase ("NEVER") && jobPhoto.equalsIgnoreCase ("NEVER"))
        {
            continueProgression();
			return;
		}
	    
		String when; if (mBefore) when = "BEFORE";  else when = "AFTER";
		
		mDoForms = !forceForm.equalsIgnoreCase ("NEVER");
		mDoPhotos = !jobPhoto.equalsIgnoreCase ("NEVER");
	    
		// Forms and photos are both switched off when form timing differs from the current phase,
		// so photoTiming only gates photos when forms are NEVER. Example: forceForm ALWAYS,
		// formTiming AFTER, jobPhoto ALWAYS gives both flags false in the before phase and
		// continues; in the after phase both are true.
		if (mDoForms)
		{
			if (formTiming.equalsIgnoreCase (when) == false)
				mDoForms = mDoPhotos = false;
		}
	    else if (mDoPhotos && photoTiming.equalsIgnoreCase (when) == false)
	    {
	    	mDoPhotos = false;
	    }

		if (!mDoForms && !mDoPhotos)
	        continueProgression();        	        
		else if (mDoForms && mDoPhotos)
		{
			// With both pending, photoTiming BEFORE runs photos first; any other value runs forms
			// first.
			if (photoTiming.equalsIgnoreCase("BEFORE"))
				doPhotos();
			else
				doForms();
		}
		else if (mDoForms)
            doForms();
		else if (mDoPhotos)
            doPhotos();
    }


    private void doPhotos()
    {
    	// A non-optional photo not yet taken opens the camera directly; otherwise the user is
    	// asked on the first pass or after a successful photo; otherwise the photo step is over
    	// and control passes to forms if pending or onward.
    	if (!mFormTrigger.jobPhoto.equalsIgnoreCase("OPTIONAL") && !mPhotoTaken)
        {
    		showPhotos(mDoForms);
        }
    	else if (!mPhotoActioned || (mPhotoTaken && !mPhotoCancelled))
	    {
	    	String message;
	    	if (mPhotoTaken)
	    		message = "Do you want to take another Job Photo?";
	    	else
	    		message = "Do you want to take a Job Photo";

	    	new CustomDialog(this)
	    		.setTitle(message)
	    		.setPositiveButtonKeepText ("Yes", new DialogInterface.OnClickListener()
	    		{ public void onClick(DialogInterface dialog, int which)
	    			{ showPhotos(mDoForms); } })
	            .setNegativeButtonKeepText ("No", new DialogInterface.OnClickListener()
	            { public void onClick(DialogInterface dialog, int which)
	                { mDoPhotos = false;
	                  // Declining ends the photo step and hands over to the form step if it is
	                  // still pending.
	                  if (mDoForms) doForms();  else continueProgression(); } })
	            .show();
	    }
		else
	    {
	    	if (mDoForms)
	    	{
	    		mDoPhotos = false;
	    		doForms();
	    	}
	    	else
	    		continueProgression();
        }
    }


    private void doForms()
    {
    	// An OPTIONAL form asks the trigger's question first, and Cancel drops the form step and
    	// moves to photos if pending; any other setting opens the form directly.
    	if (mFormTrigger.forceForm.equalsIgnoreCase("OPTIONAL"))
    	{
    		String optionQuestion = mFormTrigger.questionText;
    		
    		new CustomDialog(this)
    			.setTitle(optionQuestion)
    			.setPositiveButton("OK", new DialogInterface.OnClickListener()
    			{ public void onClick(DialogInterface dialog, int which)
    				{ showForm(); } })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                { public void onClick(DialogInterface dialog, int which)
                    { mDoForms = false;
                      if (mDoPhotos) doPhotos();  else continueProgression(); } })
                .show();
    	}
    	else
    		showForm();
    }
    
    
    private void showForm()
    {
        // With no specific form the selection list opens under request 9 with the mandatory flag;
        // with one, that form opens under request 2; both results reach checkFormSent through
        // onActivityResult.
        if (mFormDetail == null)
        {
            Intent intent = new Intent(this, FormSelectionActivity.class);
            if (mJob != null) intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);

            intent.putExtra("showClose", true);
            // Status 800 uses the home label instead of the job view label.
            if (getStatusCode() == 800)
                intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.home));
            else
                intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
            intent.putExtra("com.selretro.workforce.intent.extra.EXTRA_FORM_MANDATORY", mFormTrigger.formMandatory.equalsIgnoreCase("TRUE"));
            startActivityForResult(intent, 9);
        }
        else
        {
            Intent intent = new Intent(this, FormActivity.class);
            if (mJob != null) intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
            intent.putExtra("formId", mFormDetail.id);
            startActivityForResult(intent, 2);
        }
    }


    private void checkFormSent (boolean sent)
    {   // Check to see if the form has been completed
		// Only a form that is both mandatory and ALWAYS forces completion; any other trigger moves
		// on to pending photos or the next step whether or not a form was sent.
		if (mFormTrigger.formMandatory.equalsIgnoreCase("TRUE") && mFormTrigger.forceForm.equalsIgnoreCase("ALWAYS"))
        {   // If form mandatory
			if (sent)
	    	{   // and has been completed
                if (mDoPhotos) {
                    mDoForms = false;
                    doPhotos();
                }
                else
                    continueProgression();
	    	}
			else
			{
				// With BEFORE form timing the user may abort the progression; otherwise the dialog
				// cannot be dismissed and only leads back to the form.
				if (mFormTrigger.formTiming.equalsIgnoreCase("BEFORE"))
				{
                    String message = "It is mandatory to send a form at this point.\nPress OK to return to forms.\nPress Cancel to abort this progression.";
                    // The extra warning appears when the trigger configures photos but no photo
                    // step is pending in this run.
                    if (!mFormTrigger.jobPhoto.equalsIgnoreCase("NEVER") && !mDoPhotos)
                        message += "\nWarning: Aborting the progression may mean another Job Photo is required.";

                    new CustomDialog(this)
                            .setTitle("Complete Forms").setMessageKeepCase(message)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                { showForm(); }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                { mandatoryActionCancelled(); }
                            }).show();
				}
		        else
                {   // Form mandatory at this point,  Prompt user into completing form.
                    new CustomDialog(this, true)
                        .setTitle("A Form Is Mandatory")
                        .setMessageKeepCase("\nPress OK to return to forms.")
                        .canCancel(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        { public void onClick(DialogInterface dialog, int which)
                            { showForm(); } })
                        .show();
                }
	    	}
		}
	    else if (mDoPhotos)
	    {
	    	mDoForms = false;
	    	doPhotos();            		
	    }
	    else
	    {	// Where we got here if there is the possibility of a form still to be done but not mandatory,
			// and so "carry on anyway".
			continueProgression();            	
	    }
    }

	
	private void checkPhotoTaken()
	{
		// Marks the camera as visited so doPhotos stops offering the first prompt.
		mPhotoActioned = true;
		if (mFormTrigger.jobPhoto.equalsIgnoreCase("ALWAYS"))
		{
			// For an ALWAYS photo, a good photo returns to doPhotos, which offers another, while a
			// missing photo blocks progression until one is taken or the user aborts where
			// allowed.
			if (mPhotoTaken && !mPhotoCancelled)
				doPhotos();				
			else if ((!mFormTrigger.forceForm.equalsIgnoreCase("NEVER") && mFormTrigger.formTiming.equalsIgnoreCase("BEFORE") && !mPhotoTaken) ||
					 (mFormTrigger.forceForm.equalsIgnoreCase("NEVER") && mFormTrigger.photoTiming.equalsIgnoreCase("BEFORE") && !mPhotoTaken))
			{	// Take a photo or abort.
				// Abort is offered only when forms are NEVER or a form is still pending; if the
				// form step is already done, the prompt cannot be dismissed.
				if (mFormTrigger.forceForm.equalsIgnoreCase("NEVER") || mDoForms)
				{	// A photo is mandatory at this point.  Give the user the opportunity to take a photo or abort.
					new CustomDialog(this)
						.setTitle("Job Photo")
						.setMessageKeepCase("It is mandatory to take a Job Photo at this point.\n" +
	                               "Press OK to return to Camera.\n" +
	                               "Press Cancel to abort this progression.")
				        .setPositiveButton("OK", new DialogInterface.OnClickListener()
				        { public void onClick(DialogInterface dialog, int which)
				            { showPhotos(mDoForms); } })
				        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				        { public void onClick(DialogInterface dialog, int which)
				            { mDoPhotos = false;
				        	  mandatoryActionCancelled(); } })
				        .show();
				}
				else
	            {   // But no photo taken, so definitely prompt user into taking a photo first.
                    new CustomDialog(this, true)
                        .setTitle("Job Photo Is Mandatory")
                        .setMessageKeepCase("\nPress OK to return to the Camera.")
                        .canCancel(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        { public void onClick(DialogInterface dialog, int which)
                            { showPhotos(mDoForms); } })
                        .show();
	            }
			}
			else if (!mPhotoTaken)
            {   // A photo is mandatory at this point.  But no photo taken, so prompt user into taking a photo.
                new CustomDialog(this, true)
                    .setTitle("Job Photo Is Mandatory")
                    .setMessageKeepCase("\nPress OK to return to the Camera.")
                    .canCancel(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    { public void onClick(DialogInterface dialog, int which)
                        { showPhotos(mDoForms); } })
                    .show();
            }
			else // carry on with photos or forms
			{
				// Reached when an earlier photo exists but the latest camera visit was cancelled.
				if (mDoPhotos)
					doPhotos();
				else
					doForms();
			}
		}
		else if (mDoPhotos)
		{
			// Non-ALWAYS photos continue the photo step if pending, otherwise go to forms.
			doPhotos();					
		}
		else
			doForms();
	}


    private void showPhotos (boolean withForms)
    {
        // Opens the job photo screen under request 10; onActivityResult updates the photo flags
        // from its result before calling checkPhotoTaken.
        Intent intent = new Intent(this, JobPhotoActivity.class);
        intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
        intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
        startActivityForResult(intent, 10);
    }


    private void continueProgression()
    {
        // Single exit of the forms-and-photos flow: the subclass hook in the before phase, the
        // RESULT_OK finish in the after phase.
        if (mBefore)
            continueProgressionBefore();
        else
            continueProgressionAfter();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Requests 2 and 9 read a "sent" flag only on RESULT_OK, so a cancelled form counts as
        // unsent unless an earlier one was sent; subclass request codes such as 0 match no case.
        switch(requestCode)
	  	{
		case 2:
        {
            boolean formSent = false;
			if (resultCode == RESULT_OK)
			{
				Bundle extras = data.getExtras();
				if (extras != null)
					formSent = extras.getBoolean("sent");
			}

            if (!mFormSent) mFormSent = formSent;
            checkFormSent(mFormSent);
            break;
        }
        case 9:
        {
            boolean formSent = false;
            if (resultCode == RESULT_OK)
            {
                Bundle extras = data.getExtras();
                if (extras != null)
                    formSent = extras.getBoolean("sent");
            }
            if (!mFormSent) mFormSent = formSent;
            checkFormSent(mFormSent);
            break;
        }
        case 10:
        {
			Bundle extras = data.getExtras();
	    	if (extras != null)
	    	{
                // mPhotoTaken is raised only by a return that was not cancelled: a first visit
                // reporting a photo, then a cancelled visit, leaves both mPhotoTaken and
                // mPhotoCancelled true.
                mPhotoCancelled = extras.getBoolean("photoCancelled");
	    		if (!mPhotoTaken && !mPhotoCancelled) mPhotoTaken = extras.getBoolean("photoTaken");
	    	}
            if (mPhotoCancelled && mFormTrigger.photoTiming.equalsIgnoreCase("BEFORE") && mFormTrigger.jobPhoto.equalsIgnoreCase("ALWAYS")) mMandatoryAbort = true;
	    	checkPhotoTaken();
            break;
        }
		}
    }


	@Override
	protected boolean hasTitle () { return false; }
	
	
    public boolean isBefore() {
        return mBefore;
    }


    /**
     * Changing the phase alters which timing completeForms matches and which hook
     * continueProgression calls.
     */
    public void setBefore(boolean before) {
        this.mBefore = before;
    }
}
