/*
 * Edits an existing special requisition line item, or creates a new one, from four text fields:
 * catalogue number, description, price and quantity. An item id extra of -1 selects creation for
 * the requisition given by the requisition id extra. Any other id loads that stored item and
 * prefills the fields. The save button runs allowUpdate, which checks the fields in order and then
 * creates the item or updates it. For a new item whose catalogue number is already on the
 * requisition, it instead offers to open that existing line in ReqItemEditActivity.
 */
package com.selretro.workforce.req;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.req.ReqDetails;
import com.selretro.workforce.entities.req.ReqItemDetails;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SpecialEditActivity extends StdActivity
{
	private ReqItemDetails mItem;
	/**
	 * Holds -1 when no item id extra was passed, which sends allowUpdate down the create path
	 * instead of the update path.
	 */
	private int mItemId;
	private ReqDetails mReqDetails;
	private EditText mEdtCatNo;
	private EditText mEdtDesc;
	private EditText mEdtPrice;
	private EditText mEdtQty;
	/**
	 * US symbols keep the decimal separator a dot on any device locale, so the text written into
	 * the fields parses back with BigDecimal; the pattern always gives two decimals without
	 * grouping, e.g. 5 becomes "5.00" and 1234.5 becomes "1234.50".
	 */
	private DecimalFormat mDf = new DecimalFormat("###0.00", new DecimalFormatSymbols(Locale.US));

	@Override
	public void onCreate(Bundle arg0)
	{
		super.onCreate(arg0);
		setContentView(R.layout.req_special_edit);
		Bundle extras = getIntent().getExtras();
		mItemId = extras.getInt("com.selretro.workforce.intent.extra.REQ_ITEM_ID", -1);
		Integer reqId = extras.getInt("com.selretro.workforce.intent.extra.REQ_ID", -1);
		// The requisition is used only on the create path, where the new item is attached to it
		// and its catalogue numbers are checked for a duplicate.
		if (reqId != -1)
			mReqDetails = ReqDetails.findForId(getHelper(), reqId);
		mEdtCatNo = (EditText) findViewById(R.id.edtCatNo);
		mEdtDesc = (EditText) findViewById(R.id.edtDesc);
		mEdtPrice = (EditText) findViewById(R.id.edtPrice);
		mEdtQty = (EditText) findViewById(R.id.edtQty);
		if (mItemId != -1)
		{
			mItem = ReqItemDetails.findForId(getHelper(), mItemId);
			// Stored values are trimmed for display, so saving without edits writes the trimmed
			// text back.
			mEdtCatNo.setText(mItem.catId.trim());
			mEdtDesc.setText(mItem.description.trim());
			mEdtPrice.setText(mDf.format(mItem.price));
			mEdtQty.setText(mDf.format(mItem.quantity));
		}
		Button btnAllow = (Button) findViewById(R.id.button1);
		btnAllow.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				allowUpdate();

			}
		});
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		setBackButtonAndTitle(R.string.rq_special);
	}


	/**
	 * Checks catalogue number, description, quantity and price in that order, showing one toast and
	 * stopping at the first failure, before any save.
	 */
	private void allowUpdate()
	{
		BigDecimal price;
		if (mEdtCatNo.getText().length() == 0)
		{
			CustomToast.makeText(this, getString(R.string.req_special_edit_catno_hint), Toast.LENGTH_SHORT).show();
			return;
		}
		if (mEdtDesc.getText().length() == 0)
		{
			CustomToast.makeText(this, getString(R.string.req_special_edit_desc_hint), Toast.LENGTH_SHORT).show();
			return;
		}
		if (!isValidNumber())
		{
			CustomToast.makeText(this, getString(R.string.req_special_edit_qty_hint), Toast.LENGTH_SHORT).show();
			return;
		}
		if (!isValidPrice())
		{
			CustomToast.makeText(this, "Enter a valid price", Toast.LENGTH_SHORT).show();
			return;
		}
		// Duplicate catalogue numbers are checked only for new items; an item being edited may
		// take any catalogue number.
		if (mItemId == -1)
		{
			final ReqItemDetails existingItem = mReqDetails.catIdExists(getHelper(), mEdtCatNo.getText().toString());
			if (existingItem != null)
			{
				CustomDialog d = new CustomDialog(this).setTitle("Catalogue number already exists");
				d.setMessage("Amend existing quantity on loaded item?");
				// Choosing Yes passes the existing item's id to the item edit screen and closes
				// this one, so nothing typed here is saved.
				d.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent(SpecialEditActivity.this, ReqItemEditActivity.class);
						intent.putExtra("com.selretro.workforce.intent.extra.REQ_ITEM_ID", existingItem.id);
						intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.rq_requisition));
						startActivity(intent);
						finish();
					}
				}).show();
			}
			else
			{
				mItem = new ReqItemDetails();
				mItem.reqDetails = mReqDetails;
				mItem.catId = mEdtCatNo.getText().toString();
				mItem.description = mEdtDesc.getText().toString();
				// isValidNumber has already parsed this same text, so this constructor receives
				// input known to parse.
				mItem.quantity = new BigDecimal(mEdtQty.getText().toString());
				mItem.special = true;
				// An empty price is saved as zero; any other price is rounded half up to two
				// places, e.g. "12.345" becomes 12.35 and "12.344" becomes 12.34.
				if (!mEdtPrice.getText().toString().isEmpty())
					price = new BigDecimal(mEdtPrice.getText().toString()).setScale(2, RoundingMode.HALF_UP);
				else
					price = BigDecimal.ZERO;
				mItem.price = price;
				mItem.create(getHelper());
				finish();
			}
		}
		else
		{
			mItem.catId = mEdtCatNo.getText().toString();
			mItem.description = mEdtDesc.getText().toString();
			mItem.quantity = new BigDecimal(mEdtQty.getText().toString());
			if (!mEdtPrice.getText().toString().isEmpty())
				price = new BigDecimal(mEdtPrice.getText().toString()).setScale(2, RoundingMode.HALF_UP);
			else
				price = BigDecimal.ZERO;
			mItem.price = price;
			mItem.update(getHelper());
			finish();
		}
	}


	/**
	 * True only when the quantity text parses and is non-zero by value, so "0.00" fails while "-2"
	 * passes; empty or unparsable text returns false.
	 */
	private boolean isValidNumber()
	{
		boolean retVal = false;
		try
		{
			BigDecimal b = new BigDecimal(mEdtQty.getText().toString());
			if (b.compareTo(BigDecimal.ZERO) != 0)
				retVal = true;
		}
		catch (NumberFormatException e)
		{}
		return retVal;
	}


	/**
	 * Returns true for an empty price field or a parsable price.
	 */
	private boolean isValidPrice()
	{
		String text = mEdtPrice.getText().toString();
		if (text.isEmpty())
			return true;
		try
		{
			new BigDecimal(text);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}
}
