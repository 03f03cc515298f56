/*
 * Edits the quantity of one requisition item: either an existing item loaded by id, or a new one
 * built from a product code for a given requisition. onCreate picks the mode from the item-id
 * extra, fills the code, description and quantity fields, and wires the buttons. Save runs
 * allowUpdate, which checks the quantity with isValidNumber, rounds it to two places, then creates
 * or updates the item and closes the screen. mItemId stays -1 for a new item, and that value later
 * chooses create over update.
 */
package com.selretro.workforce.req;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.req.ReqDetails;
import com.selretro.workforce.entities.req.ReqItemDetails;
import com.selretro.workforce.entities.req.staticcodes.ProductCode;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ReqItemEditActivity extends StdActivity {
	private final String LOG_TAG = getClass().getSimpleName();

	private EditText mEdtQty;
	private ReqItemDetails mItem;
	private int mItemId;
	/**
	 * US symbols keep the decimal separator a '.', so the shown text can be parsed back by new
	 * BigDecimal; for example 1234.5 shows as 1234.50, with no grouping.
	 */
	private DecimalFormat mDf = new DecimalFormat("###0.00", new DecimalFormatSymbols(Locale.US));

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.req_item_edit);

		Bundle extras = getIntent().getExtras();
		mItemId = extras.getInt("com.selretro.workforce.intent.extra.REQ_ITEM_ID", -1);

		if (mItemId != -1) {
			mItem = ReqItemDetails.findForId(getHelper(), mItemId);
		} else {
			// With no item id, the new item copies the product code's catId and description, is
			// tied to a ReqDetails holding only the requisition id, and starts at 0.00.
			int productCodeId = extras.getInt("com.selretro.workforce.intent.extra.PRODUCT_CODE_ID");
			int reqId = extras.getInt("com.selretro.workforce.intent.extra.REQ_ID");
			ProductCode code = ProductCode.findForId(getHelper(), productCodeId);
			mItem = new ReqItemDetails();
			mItem.catId = code.catId;
			mItem.description = code.description;
			ReqDetails details = new ReqDetails();
			details.id = reqId;
			mItem.reqDetails = details;
			mItem.quantity = BigDecimal.ZERO.setScale(2, 4);
		}

		TextView txtCode = (TextView) findViewById(R.id.txtCode);
		TextView txtDesc = (TextView) findViewById(R.id.txtDesc1);
		mEdtQty = (EditText) findViewById(R.id.edtQty);

		txtCode.setText(mItem.catId.trim());
		txtDesc.setText(mItem.description.trim());
		mEdtQty.setText(mDf.format(mItem.quantity));


		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				allowUpdate();
			}
		});

		setBackButtonAndTitle(R.string.edit);
	}

	private void allowUpdate() {
		if (!isValidNumber()) {
			CustomToast.makeText(this, "Please enter the quantity required", Toast.LENGTH_SHORT).show();
		} else {
			// Rounds half up to two places, so 3.456 is stored as 3.46.
			BigDecimal newQty = new BigDecimal(mEdtQty.getText().toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
			mItem.quantity = newQty;
			if (mItemId == -1) {
				mItem.create(getHelper());
			} else {
				mItem.update(getHelper());
			}
			finish();
		}
	}

	private boolean isValidNumber() {
		boolean isValid = false;
		try {
			BigDecimal newValue = new BigDecimal(mEdtQty.getText().toString());
			// Text BigDecimal cannot parse, including an empty field, fails, and so does any zero
			// such as 0.00; every other number passes.
			isValid = newValue.compareTo(BigDecimal.ZERO) != 0;
		} catch (NumberFormatException e) {
			isValid = false;
		}
		return isValid;
	}
}
