/*
 * Shows one delivery, loaded by the id passed in the launching intent, and lets the user set its
 * note number and date, fill item quantities, and submit it. onCreate loads the DelDetails record
 * and wires the note field, the date picker, the item list and the buttons; once the delivery is
 * sent, the editing controls are locked or hidden. refresh runs from onResume and reloads the
 * items into DelItemAdapter, so edits made in DeliveryEditActivity appear on return. Completing
 * sets item quantities to the outstanding requisition quantity. Submitting validates the note and
 * date, then builds and sends a CREATE_DELIVERY message inside a database transaction before
 * closing.
 */
package com.selretro.workforce.req;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.AbstractListAdapter;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.req.DelDetails;
import com.selretro.workforce.entities.req.DelItemDetails;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;
import com.j256.ormlite.misc.TransactionManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public class DeliveryActivity extends StdActivity implements Refresh {
	/**
	 * Action strip of the row last opened by a long press, or null when none is open. Its tag
	 * holds the row position, which getView sets, so the click handlers can tell whether two
	 * strips belong to the same row.
	 */
	protected View mActions;
	private DelItemAdapter mAdapter;
	private DelDetails mDelDetails;
	private EditText mEdtDelNote;
	private TextView mTxtDelDate;
	private TextView mTxtReqId;

	protected SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	private ListView mListView;
	private DecimalFormat mDf = new DecimalFormat("###0.00");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delivery);

		Bundle b = getIntent().getExtras();
		// Bundle.getInt returns 0 when the key is absent, so a missing extra looks up id 0.
		Integer delId = b.getInt("com.selretro.workforce.intent.extra.DEL_ID");
		mDelDetails = DelDetails.findForId(getHelper(), delId);

		mAdapter = new DelItemAdapter(this);

		mEdtDelNote = (EditText) findViewById(R.id.edtDelNote);
		mEdtDelNote.setText(mDelDetails.getDeliveryNoteId());
		// A sent delivery keeps its note number read only.
		if (mDelDetails.isSent()) {
			mEdtDelNote.setFocusable(false);
			mEdtDelNote.setClickable(false);
		}

		mTxtDelDate = (TextView) findViewById(R.id.txtDelDate);

		ImageView arrow = (ImageView) findViewById(R.id.imgArrow);

		if (mDelDetails.deliveryDate != null) {
			mTxtDelDate.setText(mDelDetails.formatDeliveryDate(sdf));
		}

		if (!mDelDetails.isSent()) {
			mTxtDelDate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The id is only a key for the managed dialog; onCreateDialog ignores it and
					// always builds a date picker. Because showDialog reuses a dialog once it is
					// created, the picker starts on the date of its first creation.
					showDialog(mTxtDelDate.getId());
				}
			});
		} else {
			// Hide the date picker arrow when the delivery has been sent
			arrow.setVisibility(View.GONE);
		}

		mListView = (ListView) findViewById(R.id.listView1);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view,
					final int position, long arg3) {
				// A tap while a strip is open always closes it. If the tap is on that same row,
				// nothing else happens. If it is on another row, that row is opened for editing.
				// Example: the strip is open on row 2; tapping row 2 only closes it, and tapping
				// row 5 closes it and edits row 5.
				boolean same = false;
				if (mActions != null) {
					mActions.setVisibility(View.GONE);
					View actions = view.findViewById(R.id.rlActions);
					same = (actions != null && mActions.getTag().equals(
							actions.getTag()));
					mActions = null;
				}
				if (!same && !mDelDetails.isSent()) {
					final DelItemDetails itemDetails = (DelItemDetails) mListView
							.getItemAtPosition(position);
					if (itemDetails != null) {
						editDelItem(itemDetails);
					}
				}

			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View view,
					final int position, long arg3) {
				View actions = view.findViewById(R.id.rlActions);
				// Returning true consumes the long press, so no item click follows it.
				if (actions == null || mDelDetails.isSent())
					return true;
				actions.setVisibility(actions.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
				// Hides a strip still open on a different row, so at most one strip is visible.
				if (mActions != null
						&& !mActions.getTag().equals(actions.getTag())) {
					mActions.setVisibility(View.GONE);
				}
				mActions = actions;
				return true;
			}
		});

		if (!mDelDetails.isSent()) {
			Button btnComplete = (Button) findViewById(R.id.btnComplete);
			btnComplete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					completeDelivery();
				}
			});

			Button btnSubmit = (Button) findViewById(R.id.btnDelivery);
			btnSubmit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					submitDelivery();
				}
			});
		} else {
			View layoutButtons = (View) findViewById(R.id.layoutBtns);
			layoutButtons.setVisibility(View.GONE);
		}

		setBackButtonAndTitle(R.string.delivery_title);
	}

	protected Dialog onCreateDialog(int id) {
		final Calendar mCal = Calendar.getInstance();
		final int mYear = mCal.get(Calendar.YEAR);
		final int mMonth = mCal.get(Calendar.MONTH);
		final int mDayOfMonth = mCal.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				Calendar cal = Calendar.getInstance();
				// clear() zeroes every field, including seconds, so the stored date is midnight of
				// the chosen day. The picker's zero-based month matches Calendar.MONTH directly.
				cal.clear();
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.MILLISECOND, 0);

				mDelDetails.deliveryDate = cal.getTime();
				// The date is saved as soon as it is picked. The note number is saved only on back
				// or submit.
				mDelDetails.update(getHelper());
				mTxtDelDate.setText(mDelDetails.formatDeliveryDate(sdf));
			}
		};
		return new DatePickerDialog(this, R.style.MyPickerTheme,
				mDateSetListener, mYear, mMonth, mDayOfMonth);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume so quantity changes made in the edit screen are shown.
		refresh();
	}

	private List<DelItemDetails> getSearchResults() {
		return mDelDetails.refreshDelItems(getHelper());
	}

	public void refresh() {
		List<DelItemDetails> items = getSearchResults();
		mAdapter.setSearchArrayList(items);
	}

	private void editDelItem(DelItemDetails itemDetails) {
		Intent i = new Intent(this, DeliveryEditActivity.class);
		i.putExtra("com.selretro.workforce.intent.extra.DEL_ITEM_ID",
				itemDetails.id);
		i.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL",
				getString(R.string.delivery_title));
		startActivity(i);
	}

	@Override
	public void onBackPressed() {
		// Save the delivery note number entered in the UI
		if (!mEdtDelNote.getText().toString().equals("")) {
			mDelDetails.deliveryNoteId = mEdtDelNote.getText().toString();
			mDelDetails.update(getHelper());
		}
		
		super.onBackPressed();
	}

	public void completeDelivery() {
		DatabaseHelper helper = getHelper();

		// Every item is updated in one transaction. An exception rolls all of them back and is
		// rethrown unchecked. Example: an item whose requisition line has 3 outstanding gets
		// quantity 3, whatever it held before.
		boolean rc = false;
		try {
			rc = TransactionManager.callInTransaction(helper
					.getConnectionSource(), new Callable<Boolean>() {
				public Boolean call() throws Exception {
					Collection<DelItemDetails> delItems = mDelDetails
							.getDelItemsDetailsList();

					for (DelItemDetails detail : delItems) {
						// Reloads the requisition item first so the outstanding quantity reflects
						// stored data rather than a stale copy.
						detail.reqItemDetails.refresh(getHelper());
						Integer outstandingQty = detail.reqItemDetails
								.getOutstandingQty();
						detail.quantity = new BigDecimal(outstandingQty);
						detail.update(getHelper());
					}
					return true;
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (rc) {
			refresh();
		}
	}

	/**
	 * Does the same work as one loop step of completeDelivery, but for a single row, without a
	 * transaction, and followed by a list reload.
	 */
	private void completeItem(DelItemDetails detail) {
		detail.reqItemDetails.refresh(getHelper());
		Integer outstandingQty = detail.reqItemDetails.getOutstandingQty();
		detail.quantity = new BigDecimal(outstandingQty);
		detail.update(getHelper());
		refresh();
	}

	public void submitDelivery() {
		boolean valid = true;
		String errMessage = "";
		// The note is checked before the date, and only the first failing message is shown.
		if (mEdtDelNote.getText().toString().equals("")) {
			errMessage = "Please enter a delivery note number";
			valid = false;
		}

		// The typed note is copied before validation finishes, but it is not stored to the
		// database here; populateMessage reads it from mDelDetails.
		mDelDetails.deliveryNoteId = mEdtDelNote.getText().toString();
		
		// check delivery date
		if (valid && mDelDetails.deliveryDate == null) {
			valid = false;
			errMessage = "Please enter a delivery date";
		}
		if (!valid) {
			CustomToast.makeText(this, errMessage, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			final DatabaseHelper helper = getHelper();
			// Builds and sends the message inside a transaction. Any failure is wrapped in a
			// RuntimeException. The screen closes only after a true result.
			boolean rc = TransactionManager.callInTransaction(helper
					.getConnectionSource(), new Callable<Boolean>() {
				public Boolean call() throws Exception {
					Message m = createMessage(ToUser.SERVER,
							ToDestination.REQS_SERVICE);
					m.setType("CREATE_DELIVERY");
					mDelDetails.populateMessage(helper, m);
					sendMessage(m);
					return true;
				}
			});
			if (rc) {
				CustomToast.makeText(this, "Delivery submitted",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Binds the list handed over by refresh, which is held in the inherited theList, to
	 * delivery_row views. Each row's Complete button calls completeItem.
	 */
	class DelItemAdapter extends AbstractListAdapter<DelItemDetails> {
		DelItemAdapter(Context context) {
			super(context, new ArrayList<DelItemDetails>());
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final View actions;
			// Child views are looked up once per inflated row and kept in a ViewHolder on its tag.
			// Recycled rows reuse that holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.delivery_row, null);

				holder = new ViewHolder();
				holder.imgStatus = (ImageView) convertView.findViewById(R.id.imgStatus);
				holder.btnComplete = (Button) convertView.findViewById(R.id.btnComplete);
				holder.txtCatNo = (TextView) convertView.findViewById(R.id.txtCatNo);
				holder.txtDesc = (TextView) convertView.findViewById(R.id.txtDesc);
				holder.txtDelivery = (TextView) convertView.findViewById(R.id.txtDelivery);
				holder.txtOrdered = (TextView) convertView.findViewById(R.id.txtOrdered);
				holder.txtDelivered = (TextView) convertView.findViewById(R.id.txtDelivered);
				holder.imgArrow = (View) convertView.findViewById(R.id.rlImage);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			actions = (View) convertView.findViewById(R.id.rlActions);
			// A recycled view may still show the strip opened for another row, so binding always
			// hides it and re-tags it with the current position.
			actions.setVisibility(View.GONE);
			if (position != -1) {
				actions.setTag(position);
				final DelItemDetails item = theList.get(position);
				holder.btnComplete.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (position != -1) {
							// The item is fetched again by position when clicked, from whatever
							// list the adapter holds at that moment.
							final DelItemDetails item = (DelItemDetails) theList.get(position);
							completeItem(item);
						}
						actions.setVisibility(View.GONE);
					}
				});
				
				//Can only complete items if there are items left outstanding
				if (item.reqItemDetails.itemComplete()){
					holder.btnComplete.setVisibility(View.GONE);
				} else {
					holder.btnComplete.setVisibility(View.VISIBLE);
				}
				holder.txtCatNo.setText(item.reqItemDetails.catId);
				holder.txtDesc.setText(item.reqItemDetails.description);
				holder.txtDesc.setSelected(true);
				holder.txtDelivery.setText(item.formatDelivered(mDf));
				holder.txtOrdered.setText(item.reqItemDetails.formatOrdered(mDf));
				holder.txtDelivered.setText(item.reqItemDetails.formatDelivered(mDf));
				// Complete items show the status icon and hide the edit arrow; incomplete ones
				// show the reverse.
				holder.imgStatus.setVisibility(item.reqItemDetails.itemComplete() ? View.VISIBLE : View.INVISIBLE);
				holder.imgArrow.setVisibility(item.reqItemDetails.itemComplete() ? View.GONE : View.VISIBLE);
			}
			return convertView;
		}
	}
	
	/**
	 * Caches a row's child views so getView can skip findViewById on recycled rows.
	 */
	private static class ViewHolder {
		ImageView imgStatus;
		Button  btnComplete;
		TextView txtCatNo;
		TextView txtDesc;
		TextView txtDelivery;
		TextView txtOrdered;
		TextView txtDelivered;
		View imgArrow;
	}

}
