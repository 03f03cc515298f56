/*
 * Static helpers that route a job to its evaluation screens: EvaluationActivity opened for an
 * evaluation id under request code SHOW_EVALUATION, or the summary list for a job. Each job-facing
 * entry first checks that the job has a short code and otherwise shows a Cannot continue dialog.
 * Before an evaluation is created the user sees the job's spend limit, and for callout jobs the
 * inclusive hours, in a dialog whose Continue button does the work. One static DecimalFormat is
 * shared by all calls and has its pattern switched before each number it formats.
 */
package com.selretro.workforce.ndr;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.job.progress.AbstractProgressActivity;
import com.selretro.workforce.ndr.domain.Evaluation;

import java.text.DecimalFormat;

public class EvaluationUtility {

	/**
	 * Request code sent with every EvaluationActivity launch, so the caller's onActivityResult can
	 * tell these results apart.
	 */
	public static final int SHOW_EVALUATION = 5;
	private static DecimalFormat mDf = new DecimalFormat();

	private EvaluationUtility() {
	}

	public static void show(StdActivity activity, Evaluation objectToShow) {
		if (objectToShow != null) {
			Intent intent = new Intent(activity, EvaluationActivity.class);
			// The evaluation's id is sent under the QUOTE_ID key.
			intent.putExtra("com.selretro.workforce.intent.extra.QUOTE_ID", objectToShow.id);
			activity.startActivityForResult(intent, SHOW_EVALUATION);
		} else {
			CustomToast.makeTextKeepCase(activity, "Unable to view evaluation.", Toast.LENGTH_LONG).show();
		}
	}

	public static void createAndShow(StdActivity activity, JobDetails job) {
		// findOrCreate gets the job's evaluation through the helper; a null result shows a toast
		// instead of opening anything.
		Evaluation addNew = Evaluation.findOrCreate(activity.getHelper(), job);
		if (addNew != null) {
			Intent intent = new Intent(activity, EvaluationActivity.class);
			intent.putExtra("com.selretro.workforce.intent.extra.QUOTE_ID", addNew.id);
			activity.startActivityForResult(intent, SHOW_EVALUATION);
		} else {
			CustomToast.makeTextKeepCase(activity, "Unable to create new quote.",Toast.LENGTH_LONG).show();
		}
	}

	public static void showFirstEvaluation(final StdActivity activity, final JobDetails job) {
		// Without a short code nothing is evaluated; Close finishes the calling activity.
		if (job.shortCode == null) {
			new CustomDialog(activity, true)
					.setTitle("Work evaluation required")
					.setMessage("Client code has not been set. Cannot continue")
					.setPositiveButton("Close",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int which) {	
							activity.finish();
						}
					}).show();
		} else {
			// Only a job with no evaluations gets the dialog; otherwise the caller is finished
			// straight away.
			if (Evaluation.findForJob(activity.getHelper(), job).size() == 0) {
				// With a spend limit of 250 on a callout job with 1.5 inclusive hours, the message
				// reads Spend limit - £250.00 includes 1.50 hours.
				mDf.applyPattern("£###0.00");
				StringBuilder builder = new StringBuilder("Spend limit - ");
				builder.append(mDf.format(job.getNDRDetails().getSpendLimit(job)));
				if (job.isCallout()) {
					mDf.applyPattern("#0.00");
					builder.append(" includes ");
					builder.append(mDf.format(job.getNDRDetails().getInclusiveHours(job)));
					builder.append(" hours");
				}
				new CustomDialog(activity, true)
						.setTitle("Work evaluation required")
						.setMessage(builder.toString())
						.setPositiveButton("Continue",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {	
								// Finishes the caller, then opens the found or created evaluation
								// from it.
								activity.finish();
								createAndShow(activity, job);
							}
						}).show();
			} else {
				activity.finish();
			}
		}
	}

	public static void showNewEvaluation(final StdActivity activity, final JobDetails job) {
		if (job.shortCode == null) {
			// Unlike the other short code checks, Close here leaves the caller open.
			new CustomDialog(activity, true)
					.setTitle("Work evaluation required")
					.setMessage("Client code has not been set. Cannot continue")
					.setPositiveButton("Close",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int which) {
                        }
					}).show();
		} else {
			// Costing jobs skip the spend-limit dialog and go straight to showNewEval.
			if (!job.isCostingJob()) {
				mDf.applyPattern("£###0.00");
				StringBuilder builder = new StringBuilder("Spend limit - ");
				builder.append(mDf.format(job.getNDRDetails().getSpendLimit(job)));
				mDf.applyPattern("#0.00");
				if (job.isCallout()) {
					builder.append(" includes ");
					builder.append(mDf.format(job.getNDRDetails().getInclusiveHours(job)));
					builder.append(" hours");
				}
				new CustomDialog(activity, true)
						.setTitle("Work evaluation")
						.setMessage(builder.toString())
						.setPositiveButton("Continue",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {	
								showNewEval(activity, job);
							}
						}).show();
			} else {
				showNewEval(activity, job);
			}
		}
	}

	private static void showNewEval(final StdActivity activity,	final JobDetails job) {
		// The toast only informs; createAndShow runs in both cases and calls findOrCreate.
		if (Evaluation.find(activity.getHelper(), job) != null) {
			CustomToast.makeTextKeepCase(activity, "An incomplete evaluation exists. Opening existing evaluation",Toast.LENGTH_LONG).show();
		}
		createAndShow(activity, job);
	}

	public static void showSummary(final AbstractProgressActivity activity, final JobDetails job) {
		if (job.shortCode == null) {
			new CustomDialog(activity, true)
					.setTitle("Work evaluation required")
					.setMessage("Client code has not been set. Cannot continue")
					.setPositiveButton("Close",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int which) {
							activity.finish();
						}
					}).show();
		} else {
			// The summary list gets the job id under JOB_DETAILS_ID and is started with request
			// code 1.
			Intent intent = new Intent(activity, EvalSummaryListActivity.class);
			intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", job.id);
			activity.startActivityForResult(intent, 1);
		}
	}

	public static void showWarning(final AbstractProgressActivity activity) {
		new CustomDialog(activity, true)
				.setTitle("No evaluations found. ")
				.setMessage("Please complete an evaluation before attempting to complete or off site this task.")
				.setPositiveButton("Close",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						// Closing the warning also finishes the calling activity.
						activity.finish();
					}
				}).show();
	}
}
