/*
 * Builds the work-detail pages of an evaluation from the bundled screen layout and saves them into
 * the evaluation's WorkDetail. getFragmentAdapter receives the UIConfigModel and yields one page
 * fragment per component; each fragment loads the evaluation's existing WorkDetail or starts a new
 * unsaved one. Save runs update, which fills a WorkDetail from the pages, stores it and links it
 * to the evaluation; Cancel just closes.
 */
package com.selretro.workforce.ndr;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.ndr.domain.Evaluation;
import com.selretro.workforce.ndr.domain.WorkDetail;
import com.selretro.workforce.ndr.uiconfig.MandatoryFieldException;
import com.selretro.workforce.ndr.uiconfig.UIConfigFragment;
import com.selretro.workforce.ndr.uiconfig.UIConfigFragmentActivity;
import com.selretro.workforce.ndr.uiconfig.UIConfigModel;
import com.selretro.workforce.ndr.uiconfig.xml.Component;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Hosts the work-detail screen (the "work-detail.xml" asset) of an evaluation and saves the edited
 * WorkDetail back onto it, as SiteInfoFragmentActivity does for the site information.
 */
public class WorkDetailFragmentActivity extends UIConfigFragmentActivity {
	/**
	 * Name of the screen layout, returned by getDefaultXML.
	 */
	private final String SCREEN = "work-detail";
	private int mEvaluationId;

	@Override
	protected byte[] getScreenXML() {
		// No stored layout: the base class reads the bundled "work-detail.xml" asset.
		return null;
	}

	@Override
	protected String getDefaultXML() {
		return SCREEN;
	}

	@Override
	protected FragmentPagerAdapter getFragmentAdapter(UIConfigModel model) {
		return new WorkDetailFragmentAdapter(getSupportFragmentManager(), model);
	}

	@Override
	protected int getContentResource() {
		return R.layout.pager_layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// QUOTE_ID names the evaluation that update loads and saves into.
		mEvaluationId = getIntent().getExtras().getInt("com.selretro.workforce.intent.extra.QUOTE_ID");

		TextView cancel = (TextView) findViewById(R.id.btnCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		TextView save = (TextView) findViewById(R.id.btnSave);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				update();
			}
		});
		// mLockEditable comes from the base class; a locked evaluation can only be viewed and
		// cancelled.
		save.setVisibility(mLockEditable ? View.GONE : View.VISIBLE);
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setVisibility(View.GONE);
		setBackButtonAndTitle("Work Detail");
	}

	/**
	 * Copies the page values onto the evaluation's work detail (a new one when it has none) and
	 * points the evaluation at it.
	 */
	public void update() {
		Evaluation quote = Evaluation.findForId(getHelper(), mEvaluationId);
		WorkDetail wd;
		if (quote.workDetail != null) {
			// Reloaded by id rather than taken from the evaluation's reference, so the copy edited
			// is the stored row.
			wd = WorkDetail.findForId(getHelper(), quote.workDetail.id);
		} else {
			wd = new WorkDetail();
			// A new detail is linked to its evaluation before saving.
			wd.evaluation = quote;
		}
		try {
			// A MandatoryFieldException here stops before anything is stored and leaves the screen
			// open.
			updateFields(wd);
			// Only a successful upsert makes the evaluation point at the detail; otherwise a toast
			// is shown and the screen still closes.
			if (wd.upsert(getHelper())) {
				quote.workDetail = wd;
				quote.update(getHelper());
			} else {
				CustomToast.makeText(this, "Unable to update work detail", Toast.LENGTH_LONG).show();
			}
			finish();
		} catch (MandatoryFieldException me) {

		} catch (Exception e) {
			// Any other failure shows its message and keeps the screen open with the entered
			// values.
			CustomToast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One page of the work-detail pager, bound to the evaluation's WorkDetail.
	 */
	public static class WorkDetailFragment extends UIConfigFragment {

		/**
		 * Each page's arguments carry the evaluation id and lock flag taken from the model's
		 * bundle, plus that page's own component.
		 */
		public static WorkDetailFragment newInstance(Component c, UIConfigModel m) {
			WorkDetailFragment fragment = new WorkDetailFragment();
			Bundle args = new Bundle();
			args.putInt("com.selretro.workforce.intent.extra.QUOTE_ID",
					m.bundle.getInt("com.selretro.workforce.intent.extra.QUOTE_ID"));
			args.putSerializable("com.selretro.workforce.intent.extra.EXTRA_UICONFIG_COMPONENT", c);
			args.putBoolean("com.selretro.workforce.intent.extra.LOCK_EDITABLE",
					m.bundle.getBoolean("com.selretro.workforce.intent.extra.LOCK_EDITABLE"));
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle args = getArguments();
			// Every page fragment looks up the same evaluation and its detail separately.
			Evaluation quote = Evaluation.findForId(getHelper(), args.getInt("com.selretro.workforce.intent.extra.QUOTE_ID"));
			mLockEditable = args.getBoolean("com.selretro.workforce.intent.extra.LOCK_EDITABLE", false);
			WorkDetail wd;
			if (quote.workDetail != null) {
				wd = WorkDetail.findForId(getHelper(), quote.workDetail.id);
			} else {
				// An evaluation without a detail gets a new, unsaved one per page; update builds
				// its own when saving.
				wd = new WorkDetail();
				wd.evaluation = quote;
			}
			mObject = wd;
		}
	}

	/**
	 * Pages map one to one onto the model's components, in list order.
	 */
	static class WorkDetailFragmentAdapter extends FragmentPagerAdapter {
		private UIConfigModel mUIConfigModel;

		WorkDetailFragmentAdapter(FragmentManager fm, UIConfigModel model) {
			super(fm);
			mUIConfigModel = model;
		}

		@Override
		public Fragment getItem(int position) {
			return WorkDetailFragment.newInstance(mUIConfigModel.componentList.get(position), mUIConfigModel);
		}

		@Override
		public int getCount() {
			return mUIConfigModel.componentList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}
	}
}
