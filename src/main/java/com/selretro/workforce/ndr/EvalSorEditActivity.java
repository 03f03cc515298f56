/*
 * Edits the quantity of one schedule-of-rates line on an evaluation: either an existing TMDetail
 * looked up by EXTRA_TM_ID, or a new one built from a SchedOfRate and a quote's Evaluation. Each
 * change to the quantity field recomputes, through the TextWatcher, the line's total price with
 * the evaluation's margin and its total time. Plus and minus step the quantity by one, never below
 * zero, and save writes the line with upsert once a non-zero number is present.
 */
package com.selretro.workforce.ndr;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.staticcodes.SchedOfRate;
import com.selretro.workforce.ndr.domain.Evaluation;
import com.selretro.workforce.ndr.domain.TMDetail;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class EvalSorEditActivity extends StdActivity implements TextWatcher  {

    private final String LOG_TAG = this.getClass().getSimpleName();

    /**
     * US symbols keep the decimal separator a dot, since the text written back into the quantity
     * field must parse with new BigDecimal: 2.5 shows as "2.50".
     */
    private DecimalFormat mDf = new DecimalFormat("###0.00", new DecimalFormatSymbols(Locale.US));
    private int mTMDetailId;
    private TMDetail mTMDetail;
    private BigDecimal mMargin;

    private TextView mTxtFitTime;
    private TextView mTxtTotalPrice;
    private TextView mTxtTotalTime;
    private EditText mEdtQty;

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        setContentView(R.layout.ndr_sor_edit);

        Intent i = getIntent();
        Bundle b = i.getExtras();

        // -1 marks a new line to be built from a schedule of rates.
        mTMDetailId = b.getInt("com.selretro.workforce.intent.extra.EXTRA_TM_ID", -1);

        if (mTMDetailId != -1) {
            mTMDetail = TMDetail.findForId(getHelper(), mTMDetailId);
            // Refreshes the evaluation before its margin is read below.
            mTMDetail.evaluation.refresh(getHelper());
        } else {
            // getInt gives 0 when these extras are missing.
            int sorId = b.getInt("com.selretro.workforce.intent.extra.SOR_ID");
            int quoteId =  b.getInt("com.selretro.workforce.intent.extra.QUOTE_ID");
            SchedOfRate sor = SchedOfRate.findForId(getHelper(), sorId);
            mTMDetail = new TMDetail();
            mTMDetail.code = sor.code;
            mTMDetail.description = sor.getAllDescriptions();
            mTMDetail.price = sor.getValue();
            mTMDetail.setDecimalTime(sor.getFitTime());
            mTMDetail.evaluation = Evaluation.findForId(getHelper(), quoteId);
            mTMDetail.setItemType(TMDetail.PartType.SOR);
            mTMDetail.vanstockCode = sor.vanstockCode;
        }

        // The margin is read once and used for every total on this screen.
        mMargin = mTMDetail.evaluation.getMargin();

        TextView txtCode = (TextView) findViewById(R.id.txtCode);
        TextView txtDesc = (TextView) findViewById(R.id.txtDesc);
        TextView txtPrice = (TextView) findViewById(R.id.txtPrice);
        mTxtTotalPrice = (TextView) findViewById(R.id.txtTotalPrice);
        mTxtFitTime = (TextView) findViewById(R.id.txtFitTime);
        mTxtTotalTime = (TextView) findViewById(R.id.txtTotalTime);
        mEdtQty = (EditText) findViewById(R.id.edtQty);

        txtCode.setText(mTMDetail.code.trim());
        txtDesc.setText(mTMDetail.description);
        txtPrice.setText(mDf.format(mTMDetail.price));
        // A null quantity leaves the field empty, so the totals start blank.
        mEdtQty.setText(mTMDetail.qty != null ? mDf.format(mTMDetail.qty) : "");
        mTxtFitTime.setText(mDf.format(mTMDetail.getDecimalTime()));

        Button btnCancel = (Button) findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Button btnSave = (Button) findViewById(R.id.btnSave);

        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                allowUpdate();
            }
        });

        // Added after the field is filled so that setText does not trigger a calculation; the
        // first one is done explicitly below.
        mEdtQty.addTextChangedListener(this);

        calcTotal();
        setBackButtonAndTitle(R.string.edit);
    }

    public void increase(View view) {

        // Empty, zero or unparseable text counts as 0, giving "1.00"; "2.345" rounds to 2.35 and
        // becomes "3.35". Setting the text fires onTextChanged, which recomputes the totals.
        BigDecimal qty= isValidNumber(mEdtQty) ? new BigDecimal(mEdtQty.getText().toString()).setScale(2, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO;
        mEdtQty.setText(mDf.format(qty.add(BigDecimal.ONE)));
    }

    public void decrease(View view) {

        BigDecimal qty= isValidNumber(mEdtQty) ? new BigDecimal(mEdtQty.getText().toString()).setScale(2, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO;
        qty = qty.subtract(BigDecimal.ONE);
        // Clamps at zero: "0.50" gives -0.50, set to 0 and shown as "0.00", which isValidNumber
        // treats as no quantity, so the totals go blank.
        if  (qty.compareTo(BigDecimal.ZERO) == -1) qty = BigDecimal.ZERO;
        mEdtQty.setText(mDf.format(qty));
    }

    private void calcTotal() {

        // Zero or unparseable text blanks both totals and leaves mTMDetail.qty as it was.
        if (isValidNumber(mEdtQty)) {
            // Rounds to two places half up: "1.005" becomes 1.01.
            mTMDetail.qty = new BigDecimal(mEdtQty.getText().toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal totalPrice = mTMDetail.getTotalPrice(mMargin);
            mTxtTotalPrice.setText(mDf.format(totalPrice));
            BigDecimal totalTime = mTMDetail.getTotalTime();
            mTxtTotalTime.setText(mDf.format(totalTime));
        } else {
            mTxtTotalPrice.setText("");
            mTxtTotalTime.setText("");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every keystroke and on each setText from the plus and minus buttons.
        calcTotal();
    }

    private void allowUpdate() {

        // Rejects empty, zero and non-numeric text; any other number passes, a negative one
        // included.
        if (!isValidNumber(mEdtQty)) {

            CustomToast.makeText(this, "Please enter the quantity required", Toast.LENGTH_SHORT).show();
            return;
        }

        mTMDetail.qty = new BigDecimal(mEdtQty.getText().toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
        // Saves whether the line is new or existing, then closes without setting a result.
        mTMDetail.upsert(getHelper());
        finish();
    }

    private boolean isValidNumber(EditText view) {

        boolean valid = false;

        try {
            // compareTo ignores scale, so "0", "0.0" and "0.00" all count as zero and are not
            // valid.
            if (new BigDecimal(view.getText().toString()).compareTo(BigDecimal.ZERO) != 0) valid = true;
        } catch (NumberFormatException ignore) {}

        return valid;
    }
}
