/*
 * Edits the delivered quantity of one delivery line. onCreate loads the line by DEL_ITEM_ID and
 * shows its requisition item's code, description and current amount; Save parses the box, rounds
 * the value to two places and writes it to the line, and Cancel discards.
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
import com.selretro.workforce.entities.req.DelItemDetails;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Edits the quantity delivered on one line of an unsent delivery, opened from DeliveryActivity
 * with DEL_ITEM_ID. The line is saved on Save; DeliveryActivity reloads it on resume.
 */
public class DeliveryEditActivity extends StdActivity {

	private EditText mEdtQty;
	private DelItemDetails mItem;
	/**
	 * Locale.US fixes the decimal point, which BigDecimal also expects when the text is parsed
	 * back.
	 */
	private DecimalFormat mDf = new DecimalFormat("###0.00", new DecimalFormatSymbols(Locale.US));

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.req_item_edit);

		Bundle extras = getIntent().getExtras();
		int itemId = extras.getInt("com.selretro.workforce.intent.extra.DEL_ITEM_ID");
		mItem = DelItemDetails.findForId(getHelper(), itemId);

		TextView txtCode = (TextView) findViewById(R.id.txtCode);
		TextView txtDesc = (TextView) findViewById(R.id.txtDesc1);
		mEdtQty = (EditText) findViewById(R.id.edtQty);

		txtCode.setText(mItem.reqItemDetails.catId.trim());
		txtDesc.setText(mItem.reqItemDetails.description.trim());
		mEdtQty.setText(mItem.formatDelivered(mDf));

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

		setBackButtonAndTitle(R.string.delivery_title);
	}

	private void allowUpdate() {
		BigDecimal newQty;
		try {
			// Rounded half up to two places: 2.345 becomes 2.35 and 2.344 becomes 2.34; empty or
			// non-numeric text throws.
			newQty = new BigDecimal(mEdtQty.getText().toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
		} catch (NumberFormatException e) {
			CustomToast.makeText(this, "Please enter the quantity delivered", Toast.LENGTH_SHORT).show();
			// Nothing is saved and the screen stays open for another try.
			return;
		}
		// The parsed value replaces quantity, and the line is written before closing so the list
		// screen sees it on resume.
		mItem.quantity = newQty;
		mItem.update(getHelper());
		finish();
	}
}
