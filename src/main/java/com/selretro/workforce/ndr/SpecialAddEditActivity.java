/*
 * Lets the user add or edit a special part line (a TMDetail) on an evaluation: code, description,
 * price, quantity and fit time. onCreate loads the existing detail when a detail id is passed;
 * otherwise it starts a new SPECIAL detail on the evaluation. It reads the evaluation's margin
 * once. Every change to quantity, price or fit time reruns calcTotal, which writes the parsed
 * values into the detail and shows the priced total and the total time. Save validates the fields,
 * writes them into the same detail and upserts it.
 */
package com.selretro.workforce.ndr;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.ndr.domain.Evaluation;
import com.selretro.workforce.ndr.domain.TMDetail;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SpecialAddEditActivity extends StdActivity implements TextWatcher {
    private final String LOG_TAG = this.getClass().getSimpleName();
    private EditText mEdtCode;
    private EditText mEdtDesc;
    private EditText mEdtPrice;
    private EditText mEdtFitTime;
    private EditText mEdtQty;
    private TextView mTxtTotalPrice;
    private TextView mTxtTotalTime;
    private TMDetail mTMDetail;
    private int mQuoteDetailId;
    /**
     * -1 means no detail id was passed, so a new detail is created.
     */
    private int mTMDetailId = -1;
    /**
     * The evaluation's margin, read once in onCreate and passed to getSellingPrice on every
     * recalculation.
     */
    private BigDecimal mMargin;

    /**
     * US symbols keep '.' as the decimal separator, which matches what BigDecimal parses back from
     * the fields. The pattern gives two decimals and no grouping, so 3.5 shows as 3.50 and 1234 as
     * 1234.00.
     */
    private DecimalFormat mDf = new DecimalFormat("###0.00", new DecimalFormatSymbols(Locale.US));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ndr_special_edit);

        Bundle extras = getIntent().getExtras();
        mQuoteDetailId = extras.getInt("com.selretro.workforce.intent.extra.QUOTE_ID");
        mTMDetailId = extras.getInt("com.selretro.workforce.intent.extra.EXTRA_TM_ID", -1);
        if (mTMDetailId != -1) {
            mTMDetail = TMDetail.findForId(getHelper(), mTMDetailId);
            // The loaded detail's evaluation is refreshed from the database before its margin is
            // read below.
            mTMDetail.evaluation.refresh(getHelper());
        } else {
            mTMDetail = new TMDetail();
            mTMDetail.evaluation = Evaluation.findForId(getHelper(), mQuoteDetailId);
            mTMDetail.setItemType(TMDetail.PartType.SPECIAL);
        }
        mMargin = mTMDetail.evaluation.getMargin();

        mEdtCode = (EditText) findViewById(R.id.edtCode);
        mEdtCode.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        mEdtDesc = (EditText) findViewById(R.id.edtDesc);
        mEdtDesc.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        mEdtPrice = (EditText) findViewById(R.id.edtPrice);
        mEdtCode.setText(mTMDetail.code);
        mEdtDesc.setText(mTMDetail.description);
        mEdtFitTime = (EditText) findViewById(R.id.edtFitTime);
        mEdtFitTime.addTextChangedListener(this);
        mTxtTotalPrice = (TextView) findViewById(R.id.txtTotalPrice);
        mTxtTotalTime = (TextView) findViewById(R.id.txtTotalTime);
        mEdtQty = (EditText) findViewById(R.id.edtQty);

        // setText fires whatever watchers are already attached, so some fields recalculate as they
        // are filled. The calcTotal call at the end covers the final combination of all three
        // values.
        mEdtFitTime.setText(mDf.format(mTMDetail.getDecimalTime()));
        mEdtPrice.setText(mTMDetail.price != null ? mDf.format(mTMDetail.price) : "");
        mEdtQty.addTextChangedListener(this);
        mEdtQty.setText(mTMDetail.qty != null ? mDf.format(mTMDetail.qty) : "");

        Button btn = (Button) findViewById(R.id.btnCancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btn = (Button) findViewById(R.id.btnSave);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allowUpdate();
            }
        });

        mEdtQty.addTextChangedListener(this);
        mEdtPrice.addTextChangedListener(this);
        calcTotal();
        setTitle("Special");
    }

    /**
     * Steps the quantity up by one. Blank, zero or unparseable text counts as 0, so the first
     * press gives 1.00, and 2.50 becomes 3.50. Setting the text fires the watcher and so reruns
     * calcTotal.
     */
    public void increase(View button) {
        BigDecimal val;
        if (isValidNumber(mEdtQty))
            val = new BigDecimal(mEdtQty.getText().toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
        else
            val = BigDecimal.ZERO;
        val = val.add(BigDecimal.ONE);
        mEdtQty.setText(mDf.format(val));
    }

    /**
     * Steps the quantity down by one, clamped at zero. For example, 0.50 becomes 0.00, which
     * isValidNumber rejects, so the totals go blank.
     */
    public void decrease(View button) {
        BigDecimal val;
        if (isValidNumber(mEdtQty))
            val = new BigDecimal(mEdtQty.getText().toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
        else
            val = BigDecimal.ZERO;
        val = val.subtract(BigDecimal.ONE);
        if (val.compareTo(BigDecimal.ZERO) == -1)
            val = BigDecimal.ZERO;
        mEdtQty.setText(mDf.format(val));
    }

    /**
     * Fit-time counterparts of increase and decrease, with the same stepping and clamping.
     */
    public void increaseFitTime(View button) {
        BigDecimal val;
        if (isValidNumber(mEdtFitTime))
            val = new BigDecimal(mEdtFitTime.getText().toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
        else
            val = BigDecimal.ZERO;
        val = val.add(BigDecimal.ONE);
        mEdtFitTime.setText(mDf.format(val));
    }

    public void decreaseFitTime(View button) {
        BigDecimal val;
        if (isValidNumber(mEdtFitTime))
            val = new BigDecimal(mEdtFitTime.getText().toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
        else
            val = BigDecimal.ZERO;
        val = val.subtract(BigDecimal.ONE);
        if (val.compareTo(BigDecimal.ZERO) == -1)
            val = BigDecimal.ZERO;
        mEdtFitTime.setText(mDf.format(val));
    }

    /**
     * Totals are computed only when quantity and price are both nonzero numbers. Otherwise both
     * totals are cleared and the detail is left unchanged, including its fit time.
     */
    private void calcTotal() {
        BigDecimal fitTime;

        if (!isValidNumber(mEdtQty) || !isValidNumber(mEdtPrice)) {
            mTxtTotalPrice.setText("");
            mTxtTotalTime.setText("");
            return;
        }
        mTMDetail.qty = new BigDecimal(mEdtQty.getText().toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
        mTMDetail.price = new BigDecimal(mEdtPrice.getText().toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
        // The line total is the margin-adjusted selling price times the quantity, rounded half-up
        // to cents. For example, a selling price of 12.50 with quantity 2 shows 25.00.
        BigDecimal val = mTMDetail.getSellingPrice(mMargin).multiply(mTMDetail.qty).setScale(2, BigDecimal.ROUND_HALF_UP);
        mTxtTotalPrice.setText(mDf.format(val));
        fitTime = BigDecimal.ZERO;
        // A blank, zero or invalid fit time is stored as 0. The stored time then drives the total
        // time shown.
        if (isValidNumber(mEdtFitTime))
            fitTime = new BigDecimal(mEdtFitTime.getText().toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
        mTMDetail.setDecimalTime(fitTime);
        mTxtTotalTime.setText(mDf.format(mTMDetail.getTotalTime()));
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        calcTotal();
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * The checks run in the order code, description, price, quantity. The first failure shows a
     * toast and returns without saving, and a zero price or quantity fails just like a blank one.
     */
    private void allowUpdate() {
        if (mEdtCode.getText().toString().isEmpty()) {
            CustomToast.makeText(SpecialAddEditActivity.this,"Please enter the part number", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mEdtDesc.getText().toString().isEmpty()) {
            CustomToast.makeText(SpecialAddEditActivity.this, "Please enter a description of the part", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isValidNumber(mEdtPrice)) {
            CustomToast.makeText(SpecialAddEditActivity.this, "Please enter the price quoted", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isValidNumber(mEdtQty)) {
            CustomToast.makeText(SpecialAddEditActivity.this, "Please enter the quantity required", Toast.LENGTH_SHORT).show();
            return;
        }
        mTMDetail.code = mEdtCode.getText().toString().trim();
        mTMDetail.description = mEdtDesc.getText().toString().trim();
        mTMDetail.price = new BigDecimal(mEdtPrice.getText().toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
        mTMDetail.qty = new BigDecimal(mEdtQty.getText().toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
        // Fit time is not read here; the detail keeps the time from the last full calcTotal run,
        // or its loaded value. The van stock code is cleared on every save.
        mTMDetail.vanstockCode = null;
        mTMDetail.upsert(getHelper());
        finish();
    }

    /**
     * True only for text that BigDecimal can parse and whose value is not zero. "0", "0.00", blank
     * and non-numeric text return false, while negatives such as -1 return true.
     */
    private boolean isValidNumber(EditText edt) {
        try {
            BigDecimal d = new BigDecimal(edt.getText().toString());
            if (d.compareTo(BigDecimal.ZERO) != 0) {
                return true;
            }
        } catch (NumberFormatException e) {}
        return false;
    }
}
