/*
 * Edits the quantity of one vanstock entry, either an existing entry loaded by VANSTOCK_ENTRY_ID
 * or a new one built from VANSTOCK_CODE_ID and VANSTOCK_ID. onCreate decides which case applies
 * and fills the code, description and quantity views. Save runs allowUpdate, which validates the
 * typed quantity with isValidNumber, rounds it to two places, then creates or updates the entry
 * and closes the screen. mVanstockEntryId keeps that choice from onCreate until Save.
 */
package com.selretro.workforce.vanstock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.vanstock.Vanstock;
import com.selretro.workforce.entities.vanstock.VanstockEntry;
import com.selretro.workforce.entities.vanstock.staticcodes.VanstockCode;
import com.selretro.workforce.vanstock.fragment.LocateFragmentActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class VanstockEntryEditActivity extends StdActivity {

    private final String LOG_TAG = getClass().getSimpleName();
    private VanstockEntry mVanstockEntry;
    private EditText mEdtQty;
    /**
     * -1 marks a new entry; allowUpdate reads it to choose between create and update.
     */
    private int mVanstockEntryId;
    /**
     * Locale.US fixes '.' as the decimal separator, so the shown text parses back through new
     * BigDecimal(String); zero is shown as "0.00".
     */
    private DecimalFormat mDf = new DecimalFormat("###0.00", new DecimalFormatSymbols(Locale.US));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vanstock_entry_edit);
        Bundle bundle = getIntent().getExtras();
        // Defaults to -1 when the caller sends no entry id, which selects the new-entry branch.
        mVanstockEntryId = bundle.getInt("com.selretro.workforce.intent.extra.VANSTOCK_ENTRY_ID", -1);
        if (mVanstockEntryId != -1) {
            mVanstockEntry = VanstockEntry.findForId(getHelper(), mVanstockEntryId);
        } else {
            int codeId = bundle.getInt("com.selretro.workforce.intent.extra.VANSTOCK_CODE_ID");
            int vsId = bundle.getInt("com.selretro.workforce.intent.extra.VANSTOCK_ID");
            VanstockCode vanstockCode = VanstockCode.findForId(getHelper(), codeId);
            mVanstockEntry = new VanstockEntry();
            mVanstockEntry.code = vanstockCode.code;
            mVanstockEntry.description = vanstockCode.description;
            // Only the id is set on this Vanstock, and it links the new entry to that vanstock
            // when it is created.
            Vanstock vanstock = new Vanstock();
            vanstock.id = vsId;
            mVanstockEntry.vanstock = vanstock;
            // A new entry starts at 0.00, which isValidNumber rejects, so the user must type a
            // non-zero quantity before Save succeeds.
            mVanstockEntry.quantity = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        }

        TextView txtCode = (TextView) findViewById(R.id.txtCode);
        TextView txtDesc = (TextView) findViewById(R.id.txtDesc1);
        mEdtQty = (EditText) findViewById(R.id.edtQty);

        // Code and description are trimmed for display only; the stored values keep their spacing.
        txtCode.setText(mVanstockEntry.code.trim());
        txtDesc.setText(mVanstockEntry.description.trim());
        mEdtQty.setText(mDf.format(mVanstockEntry.quantity));

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    /*
     * Locating stock is currently not supported, so the button is disabled and hidden.
     */
        Button btnLocate = (Button) findViewById(R.id.btnLocate);
        btnLocate.setEnabled(false);
        btnLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard before the next screen is started.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                locateStock();
            }
        });

        btnLocate.setVisibility(View.GONE);
        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allowUpdate();
            }
        });
        setBackButtonAndTitle(R.string.edit);
    }

    private void locateStock() {
        boolean isValid = isValidNumber();
        if (!isValid) {
            CustomToast.makeText(this, getString(R.string.vs_qty_required), Toast.LENGTH_SHORT).show();
            return;
        }
        BigDecimal qty = new BigDecimal(mEdtQty.getText().toString()).setScale(2, RoundingMode.HALF_UP);
        mVanstockEntry.quantity = qty;
        Intent fragmentIntent = new Intent(VanstockEntryEditActivity.this, LocateFragmentActivity.class);
        // intValue drops the fraction, so a quantity of 2.75 is sent as 2.
        fragmentIntent.putExtra("com.selretro.workforce.intent.extra.VANSTOCK_QTY", mVanstockEntry.quantity.intValue());
        fragmentIntent.putExtra("com.selretro.workforce.intent.extra.VANSTOCK_CODE", mVanstockEntry.code);
        startActivity(fragmentIntent);
    }

    private void allowUpdate() {
        boolean isValid = isValidNumber();
        if (!isValid) {
            CustomToast.makeText(this, "Please enter the quantity required", Toast.LENGTH_SHORT).show();
            return;
        }
        // HALF_UP to two places: "2.345" becomes 2.35 and "1" becomes 1.00.
        final BigDecimal qty = new BigDecimal(mEdtQty.getText().toString()).setScale(2, RoundingMode.HALF_UP);
        mVanstockEntry.quantity = qty;
        // The entry id chosen in onCreate decides between inserting a new row and updating the
        // existing one.
        if (mVanstockEntryId == -1) {
            mVanstockEntry.create(getHelper());
        } else {
            mVanstockEntry.update(getHelper());
        }
        finish();
    }

    /**
     * Returns false for text that BigDecimal cannot parse ("abc", empty) and for any value equal
     * to zero ("0.00"); negative values such as "-3" pass.
     */
    private boolean isValidNumber() {
        boolean isValid = false;
        try {
            BigDecimal qty = new BigDecimal(mEdtQty.getText().toString());
            if (qty.compareTo(BigDecimal.ZERO) != 0) {
                isValid = true;
            }
        } catch (NumberFormatException e) {

        }
        return isValid;
    }
}
