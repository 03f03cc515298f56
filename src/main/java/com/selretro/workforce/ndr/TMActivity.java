/*
 * Shows an evaluation's time-and-materials lines with their time and value totals. When the
 * evaluation is not locked, the user can open a line for editing, or search the evaluation's
 * schedule of rates to add one. refresh runs on each resume and is the only place mEvaluation is
 * set, so searches, rows and totals all read the state loaded there. Adding and editing happen in
 * EvalSorEditActivity or SpecialAddEditActivity, which receive the evaluation id and, for an edit,
 * the line id; their changes show up when this screen resumes.
 */
package com.selretro.workforce.ndr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.AbstractListAdapter;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.staticcodes.SchedOfRate;
import com.selretro.workforce.ndr.domain.Evaluation;
import com.selretro.workforce.ndr.domain.TMDetail;
import com.selretro.workforce.ndr.domain.Totals;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Time and materials of one evaluation (QUOTE_ID): its SOR and special lines with their totals, a
 * lookup of the evaluation's price list to add a SOR, and a button to add a special item. With
 * LOCK_EDITABLE the lines are only shown.
 */
public class TMActivity extends StdActivity implements Refresh {

	/**
	 * Id from QUOTE_ID; getInt gives 0 when the extra is absent.
	 */
	private int mEvaluationId;
	/**
	 * When true, taps on lines are ignored and the add area is hidden.
	 */
	private boolean mLockEditable;
	/**
	 * Reloaded by refresh; searchSors and the line rows read its short code id and margin.
	 */
	private Evaluation mEvaluation;

	private ListView mListView;
	private ListView mSorListView;
	private TextView mTxtTotals;
	private EditText mEdtCode;
	private EditText mEdtDesc;
	private LineAdapter mAdapter;
	private SorAdapter mSorAdapter;

	/**
	 * Two decimals without grouping, so 1234.5 shows as 1234.50.
	 */
	private DecimalFormat mDf = new DecimalFormat("###0.00");
	/**
	 * Same pattern with a pound sign in front, giving £1234.50.
	 */
	private DecimalFormat mMoneyDf = new DecimalFormat("£###0.00");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ndr_tm);

		Bundle b = getIntent().getExtras();
		mEvaluationId = b.getInt("com.selretro.workforce.intent.extra.QUOTE_ID");
		mLockEditable = b.getBoolean("com.selretro.workforce.intent.extra.LOCK_EDITABLE", false);

		mTxtTotals = (TextView) findViewById(R.id.txtTotals);
		mEdtCode = (EditText) findViewById(R.id.edtCodeStarts);
		mEdtDesc = (EditText) findViewById(R.id.edtDescContains);

		mAdapter = new LineAdapter();
		mListView = (ListView) findViewById(R.id.listView1);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Locked evaluations are read-only, so a tap never opens an editor.
				if (!mLockEditable) {
					editLine((TMDetail) mListView.getItemAtPosition(position));
				}
			}
		});

		mSorAdapter = new SorAdapter();
		mSorListView = (ListView) findViewById(R.id.listSors);
		mSorListView.setAdapter(mSorAdapter);
		mSorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				addSor((SchedOfRate) mSorListView.getItemAtPosition(position));
			}
		});

		Button btnGo = (Button) findViewById(R.id.btnGo);
		btnGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchSors();
			}
		});

		Button btnSpecial = (Button) findViewById(R.id.btnAddSpecial);
		btnSpecial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TMActivity.this, SpecialAddEditActivity.class);
				intent.putExtra("com.selretro.workforce.intent.extra.QUOTE_ID", mEvaluationId);
				startActivity(intent);
			}
		});

		findViewById(R.id.layoutAdd).setVisibility(mLockEditable ? View.GONE : View.VISIBLE);

		setBackButtonAndTitle("Time and Materials");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing here rather than in onCreate also picks up lines saved by the editor screens
		// started below.
		refresh();
	}

	@Override
	public void refresh() {
		// Fetched anew each time, so the totals and the margin used by the rows reflect saved
		// changes.
		mEvaluation = Evaluation.findForId(getHelper(), mEvaluationId);
		// A copy is handed to the adapter, so it does not hold the evaluation's own list.
		mAdapter.setSearchArrayList(new ArrayList<TMDetail>(mEvaluation.getTMDetailList()));

		Totals totals = mEvaluation.getTotals(getHelper());
		// For a total time of 7.5 and materials of 120, the text reads "Est Time: 7.50 Hrs -
		// Value: £120.00".
		mTxtTotals.setText(String.format("Est Time: %s Hrs - Value: %s",
				mDf.format(totals.getTotalTime()), mMoneyDf.format(totals.getTotalMats())));
	}

	private void searchSors() {
		// Both boxes are trimmed; an empty box is passed as an empty string.
		String code = mEdtCode.getText().toString().trim();
		String desc = mEdtDesc.getText().toString().trim();
		// The lookup is limited to the evaluation's price list through its shortCodeId, so refresh
		// must have run first.
		mSorAdapter.setSearchArrayList(SchedOfRate.findForShortCodeWithFilter(getHelper(), mEvaluation.shortCodeId, code, desc));
	}

	private void addSor(SchedOfRate sor) {
		// A code may be on the evaluation once; its quantity is changed on the existing line.
		if (TMDetail.foundOnEval(getHelper(), mEvaluationId, sor.code)) {
			CustomToast.makeText(this, "Sor code(" + sor.code + ") is already on the evaluation.\nPlease adjust quantities.", Toast.LENGTH_LONG).show();
		} else {
			// A new line is identified by SOR_ID only; EXTRA_TM_ID is what marks an edit in
			// editLine.
			Intent intent = new Intent(this, EvalSorEditActivity.class);
			intent.putExtra("com.selretro.workforce.intent.extra.SOR_ID", sor.id);
			intent.putExtra("com.selretro.workforce.intent.extra.QUOTE_ID", mEvaluationId);
			startActivity(intent);
		}
	}

	private void editLine(TMDetail line) {
		// Special items and SOR lines have different editors, chosen by isSpecial.
		Intent intent = new Intent(this, line.isSpecial() ? SpecialAddEditActivity.class : EvalSorEditActivity.class);
		intent.putExtra("com.selretro.workforce.intent.extra.EXTRA_TM_ID", line.id);
		intent.putExtra("com.selretro.workforce.intent.extra.QUOTE_ID", mEvaluationId);
		startActivity(intent);
	}

	/**
	 * Shared by both adapters; SorAdapter fills only the code and description views.
	 */
	private static class ViewHolder {
		TextView txtCode;
		TextView txtDesc;
		TextView txtQty;
		TextView txtTotalPrice;
	}

	/**
	 * Rows of the evaluation's lines, showing quantity and total price.
	 */
	private class LineAdapter extends AbstractListAdapter<TMDetail> {
		LineAdapter() {
			super(TMActivity.this, new ArrayList<TMDetail>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Row views are inflated once and reused through the tag, so these lookups run
				// only for new views.
				convertView = mInflater.inflate(R.layout.ndr_tm_row, null);
				holder = new ViewHolder();
				holder.txtCode = (TextView) convertView.findViewById(R.id.txtCode);
				holder.txtDesc = (TextView) convertView.findViewById(R.id.txtDesc);
				holder.txtQty = (TextView) convertView.findViewById(R.id.txtQty);
				holder.txtTotalPrice = (TextView) convertView.findViewById(R.id.txtTotalPrice);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			TMDetail line = theList.get(position);
			holder.txtCode.setText(line.code.trim());
			holder.txtDesc.setText(line.description);
			holder.txtQty.setText(mDf.format(line.qty));
			// The total is computed at the evaluation's current margin, so rows depend on the
			// mEvaluation set in refresh.
			holder.txtTotalPrice.setText(mDf.format(line.getTotalPrice(mEvaluation.getMargin())));
			return convertView;
		}
	}

	/**
	 * Rows of the price-list search results, set by searchSors.
	 */
	private class SorAdapter extends AbstractListAdapter<SchedOfRate> {
		SorAdapter() {
			super(TMActivity.this, new ArrayList<SchedOfRate>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.ndr_code_lookup_row, null);
				holder = new ViewHolder();
				holder.txtCode = (TextView) convertView.findViewById(R.id.txtCode);
				holder.txtDesc = (TextView) convertView.findViewById(R.id.txtDesc);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SchedOfRate sor = theList.get(position);
			holder.txtCode.setText(sor.code.trim());
			// getAllDescriptions supplies the text shown beside the code.
			holder.txtDesc.setText(sor.getAllDescriptions());
			return convertView;
		}
	}
}
