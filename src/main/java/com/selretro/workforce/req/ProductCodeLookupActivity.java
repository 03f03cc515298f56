/*
 * Searches product codes by code text, description text and a favourites-only checkbox, then lets
 * the user add the chosen code to a requisition or toggle its favourite flag. The Go button, the
 * favourites checkbox and both favourite buttons all call refresh, which reruns the search and
 * updates the list and the subtitle count. Tapping a row opens ReqItemEditActivity. If the
 * requisition already holds that catalogue number, the existing item opens after confirmation;
 * otherwise a new item is started. A long press toggles a row's action panel, and mActions
 * remembers the open panel so the next tap closes it.
 */
package com.selretro.workforce.req;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.workforce.AbstractListAdapter;
import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.req.ReqDetails;
import com.selretro.workforce.entities.req.ReqItemDetails;
import com.selretro.workforce.entities.req.staticcodes.ProductCode;

import java.util.ArrayList;
import java.util.List;

public class ProductCodeLookupActivity extends StdActivity implements Refresh{

	private ProductCodeLookupAdapter mAdapter;
  private ListView mListView;

  //search
  private EditText mEdtCode, mEdtDesc;
	private CheckBox mFavouritesFilter;
	/**
	 * Holds the action panel last opened by a long press, or null. Its tag is the row position set
	 * in getView.
	 */
	private View mActions = null;

  private ReqDetails mReqDetails;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.code_lookup_view);

		Bundle extras = getIntent().getExtras();
		Integer reqId = extras.getInt("com.selretro.workforce.intent.extra.REQ_ID");
		mReqDetails = ReqDetails.findForId(getHelper(), reqId);

		//search
    mEdtCode = (EditText) findViewById(R.id.edtCodeStarts);
    mEdtCode.setHint(R.string.lookup_code_hint);
    mEdtDesc = (EditText) findViewById(R.id.edtDescContains);
    mEdtDesc.setHint(R.string.lookup_desc_hint);

    Button b = (Button) findViewById(R.id.btnGo);
    b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        refresh();
      }
    });

    mFavouritesFilter = (CheckBox) findViewById(R.id.checkBoxShowFav);
		mFavouritesFilter.setVisibility(View.VISIBLE);
		mFavouritesFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				refresh();
			}
		});
		
		
		
		mAdapter = new ProductCodeLookupAdapter(this);
		mListView = (ListView) findViewById(R.id.listView1);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        boolean cancel = false;
				if (mActions != null) {
          mActions.setVisibility(View.GONE);
          View v = view.findViewById(R.id.rlActions);
						
					// A tap on the row whose panel is open only closes that panel. A tap on any
					// other row closes the panel and still selects the row.
					if (v != null && mActions.getTag().equals(v.getTag())) cancel = true;
					mActions = null;
				}

        if (! cancel) {
          addSelection(position);
        }
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				View v = view.findViewById(R.id.rlActions);
				if (v != null) {
					v.setVisibility(v.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

					// A panel open on a different row is hidden, so only the newly toggled row's
					// panel stays visible.
					if (mActions != null && ! mActions.getTag().equals(v.getTag())) {
						mActions.setVisibility(View.GONE);
					}
					mActions = v;

				}
				// Returning true consumes the long press, so onItemClick does not fire as well.
				return true;
			}
		});

		setBackButtonAndTitle(R.string.item_lookup);
	}


  private void addSelection(int position) {
    ProductCode productCode = (ProductCode) mListView.getItemAtPosition(position);
    if (productCode != null) {

      // Looks up whether the requisition already has an item with this catalogue id, which avoids
      // a duplicate line.
      final ReqItemDetails item = mReqDetails.catIdExists(getHelper(), productCode.catId);
      if (item != null) {
        // The dialog has no negative button. Dismissing it simply leaves the user on the lookup
        // screen.
        new CustomDialog(this)
                .setTitle("Catalogue number already exists")
                .setMessage("Amend existing quantity on loaded item?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(ProductCodeLookupActivity.this, ReqItemEditActivity.class);
                    intent.putExtra("com.selretro.workforce.intent.extra.REQ_ITEM_ID", item.id);
                    intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.item_lookup));
                    startActivity(intent);
                  }
                })
                .show();
      } else {
        Intent intent = new Intent(this, ReqItemEditActivity.class);
        // A new item is identified by the product code and the requisition. The existing-item path
        // above passes only the item's id.
        intent.putExtra("com.selretro.workforce.intent.extra.PRODUCT_CODE_ID", productCode.id);
        intent.putExtra("com.selretro.workforce.intent.extra.REQ_ID", mReqDetails.id);
        intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.item_lookup));
        startActivity(intent);
      }

    }
  }

	private List<ProductCode> getSearchResults() {
		// Both inputs are trimmed, so whitespace-only text reaches findWithFilter as an empty
		// string.
		String sCode = mEdtCode.getText().toString().trim();
		String sDesc = mEdtDesc.getText().toString().trim();
		boolean bFavouritesOnly = mFavouritesFilter.isChecked();

		return ProductCode.findWithFilter(getHelper(), sCode, sDesc, bFavouritesOnly);
	}

	@Override
	public void refresh() {
		List<ProductCode> results = getSearchResults();
		mAdapter.setSearchArrayList(results);
		setTheTitle();
	}

	public void setTheTitle() {
		// Read after setSearchArrayList, so the subtitle shows the number of results just loaded,
		// for example "(12)".
		int iCount = mAdapter.getCount();
		setSubTitle(getString(R.string.item_lookup) + " (" + iCount + ")");
	}


	private class ProductCodeLookupAdapter extends AbstractListAdapter<ProductCode> {


		public ProductCodeLookupAdapter(Context context) {
			// The list starts empty; this adapter reads the shared theList and mInflater fields
			// from AbstractListAdapter.
			super(context, new ArrayList<ProductCode>());
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.code_lookup_list, null);
				holder = new ViewHolder();
				holder.txtCode = (TextView) convertView.findViewById(R.id.txtCode);
				holder.txtDesc = (TextView) convertView.findViewById(R.id.txtDesc);
				holder.btnRemoveFavourite = (Button) convertView.findViewById(R.id.btnRemovefavourite);
				holder.btnMarkFavourite = (Button) convertView.findViewById(R.id.btnMarkfavourite);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The panel is hidden on each bind and tagged with the row position. onItemClick and
			// onItemLongClick compare those tags to tell rows apart.
			final View actions = convertView.findViewById(R.id.rlActions);
			actions.setVisibility(View.GONE);

			if (position != -1) {
				actions.setTag(position);
        holder.txtCode.setText(theList.get(position).catId);
        holder.txtDesc.setText(theList.get(position).description);

				// Exactly one of the two favourite buttons is shown, chosen by the row's current
				// flag.
				if (theList.get(position).favorite) {
					holder.btnRemoveFavourite.setVisibility(View.VISIBLE);
					holder.btnMarkFavourite.setVisibility(View.GONE);
				} else {
					holder.btnMarkFavourite.setVisibility(View.VISIBLE);
					holder.btnRemoveFavourite.setVisibility(View.GONE);
				}

				// The click persists the flag and then reruns the search. With the favourites-only
				// filter on, a row whose mark is removed drops out of the results.
				holder.btnMarkFavourite.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
            ProductCode productCode = (ProductCode) mListView.getItemAtPosition(position);
            productCode.favorite = true;
            productCode.update(getHelper());
            refresh();
					}
				});
				holder.btnRemoveFavourite.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ProductCode productCode = theList.get(position);
						productCode.favorite = false;
						productCode.update(getHelper());
						v.setVisibility(View.VISIBLE);
						refresh();
					}
				});
			}
			return convertView;
		}


  }

	private static class ViewHolder {
    TextView txtCode, txtDesc;

		Button btnMarkFavourite, btnRemoveFavourite;
	}



}
