/*
 * Shows one job, named by the JOB_DETAILS_ID extra, with its contact details and a count of its
 * requisitions, and links to that list and to adding a new requisition. onCreate only finds the
 * views and wires the listeners. onResume reloads the job and recounts its requisitions each time
 * the screen returns, so the count includes any just added. Both listeners use the mJobDetails
 * loaded there.
 */
package com.selretro.workforce.req;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.req.ReqDetails;

import java.util.List;

public class ReqJobActivity extends StdActivity {
	private int mJobId;
	private JobDetails mJobDetails = null;
	TextView mTvJobNumber, mTvAllJobText, mTvNameAddress, mTvContact, mTvPhone, mTvEmail;
	private TextView mTxtReqList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.req_job);

		Bundle extras = getIntent().getExtras();
		mJobId = extras.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");

		mTvJobNumber = (TextView) findViewById(R.id.tvJobNumber);
		mTvAllJobText = (TextView) findViewById(R.id.tvAllJobText);
		mTvNameAddress = (TextView) findViewById(R.id.tvNameAddress);
		mTvContact = (TextView) findViewById(R.id.tvContact);
		mTvPhone = (TextView) findViewById(R.id.tvPhone);
		mTvEmail = (TextView) findViewById(R.id.tvEmail);

		mTxtReqList = (TextView) findViewById(R.id.txtReqList);
		mTxtReqList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showReqs();
			}
		});

		setSubAction(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addRequisition();
			}
		});
		setBackButtonAndTitle(R.string.jb_job_view);
	}

	@Override
	public void onResume() {
		super.onResume();
		mJobDetails = JobDetails.findForId(getHelper(), mJobId);

		mTvJobNumber.setText(mJobDetails.jobNo);
		mTvAllJobText.setText(mJobDetails.getAllJobText());
		mTvNameAddress.setText(mJobDetails.getAddress());
		mTvNameAddress.setText(mJobDetails.siteDetails.name + "\n" + mJobDetails.getAddress());
		mTvContact.setText(mJobDetails.contact);
		mTvPhone.setText(mJobDetails.phone);
		mTvEmail.setText(mJobDetails.siteDetails.clientDetails.email);

		// The label shows the current-requisitions string with the count in brackets, for example
		// (3) when the job has three.
		List<ReqDetails> reqs = ReqDetails.findForJob(getHelper(), mJobDetails);
		int cnt = reqs.size();
		String text = getString(R.string.rq_current_reqs);
		mTxtReqList.setText(text + " (" + cnt + ")");
	}

	private void addRequisition() {
		// ReqUtility is given the job, with this screen's title as the back label.
		ReqUtility.createAndShow(this, mJobDetails, getString(R.string.jb_job_view));
	}

	private void showReqs() {
		Intent intent = new Intent(this, ReqListActivity.class);
		// The list screen receives the job's id, with this screen's title as its back label.
		intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJobDetails.id);
		intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
		startActivity(intent);
	}
}
