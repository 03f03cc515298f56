/*
 * Lists the work evaluations of one job, whose id arrives as an intent extra, and opens the tapped
 * one through EvaluationUtility.show. Each resume reloads the evaluations from the database helper
 * into the adapter, and the search box feeds every keystroke and submit into the adapter's filter,
 * which matches on evaluation name. Rows are built from the evaluation-list.xml asset read by
 * Loader: title groups get fixed labels and text groups get one TextView per field name, which
 * updateFields fills by reflection from the evaluation. Each row also shows the total spend at the
 * job's labour rate, the inclusive hours and up to six photo thumbnails.
 */
package com.selretro.workforce.ndr;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.ndr.domain.Evaluation;
import com.selretro.workforce.ndr.domain.PhotoDetail;
import com.selretro.workforce.ndr.uiconfig.xml.Component;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EvaluationListActivity extends StdActivity implements Refresh, SearchView.OnQueryTextListener {

	private final String LOG_TAG = getClass().getSimpleName();
	
	private Integer mJobDetailsId;
	private JobDetails mJobDetails;
	private EvaluationListAdapter mAdapter;
	private ListView listView;
	/**
	 * Two fixed decimals with no grouping, so 7.5 inclusive hours shows as 7.50 and 1234.5 as
	 * 1234.50.
	 */
	private DecimalFormat mDf = new DecimalFormat("###0.00");
	/**
	 * Read once in onCreate from the job's short code and reused for every row's total spend.
	 */
	private BigDecimal mLabourRate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ndr_evaluations);
		// getInt gives 0 when the extra is absent; getExtras itself must be non-null or this line
		// fails.
		mJobDetailsId = getIntent().getExtras().getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
		// The job must exist for this id, since the next lines use its short code without a null
		// check.
		mJobDetails = JobDetails.findForId(getHelper(), mJobDetailsId);
		// The short code is refreshed through the helper before getLabourRate reads it on the next
		// line.
		mJobDetails.shortCode.refresh(getHelper());
		mLabourRate = mJobDetails.shortCode.getLabourRate(getHelper());
		mAdapter = new EvaluationListAdapter(this);
		listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long l) {
				// getItemAtPosition goes through the adapter, so the tapped item comes from the
				// current, possibly filtered, list.
				Evaluation object = (Evaluation) listView.getItemAtPosition(position);
				EvaluationUtility.show(EvaluationListActivity.this, object);
			}
		});
		setBackButtonAndTitle(R.string.ndr_evaluations);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume also picks up changes made in EvaluationActivity once it
		// returns.
		refresh();
	}

	@Override
	public boolean onQueryTextChange(String text) {
		// Returning false leaves the SearchView's own handling in place; the filter runs
		// asynchronously and publishes to the list later.
		mAdapter.getFilter().filter(text);
		return false;
	}

	public boolean onQueryTextSubmit(String text) {
		mAdapter.getFilter().filter(text);
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mwf_search_only_action, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// The action view is the AppCompat SearchView, so registering this activity routes both
		// query callbacks into the filter.
		SearchView searchView = (SearchView) menu.findItem(R.id.actionSearch).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setOnQueryTextListener(this);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void refresh() {
		// Replaces the adapter's list and clears originalList, so searching after a refresh
		// filters the reloaded list.
		List<Evaluation> list = Evaluation.findAllForJob(getHelper(), mJobDetails);
		mAdapter.setResults(list);
	}

	/**
	 * Holds the shown list in theList and, once a search starts, the unfiltered copy in
	 * originalList. mTextViewMap maps each configured field name to a TextView; every new row
	 * overwrites the entries with its own views, so only the keys are relied on and updateFields
	 * finds each row's views by id.
	 */
	private class EvaluationListAdapter extends BaseAdapter implements Filterable {

		private LayoutInflater mInflater;
		protected List<Evaluation> theList;
		protected List<Evaluation> originalList;
		protected Map<String, TextView> mTextViewMap = new HashMap<String, TextView>();

		public EvaluationListAdapter (Context context) {
			mInflater = LayoutInflater.from(context);
			theList = new ArrayList<Evaluation>();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parentView) {
			ViewHolder holder;
			// A new row inflates the layout and parses evaluation-list.xml to build its field
			// views; recycled rows reuse the ViewHolder and skip both steps.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.ndr_evaluation_row, null);
				holder = new ViewHolder();
				holder.view = (LinearLayout) convertView.findViewById(R.id.dataLayout);
				
				// The root's children are walked through getNext; only card-title-layout and
				// card-text-layout are handled, other types are skipped.
				Component top = Loader.parseXML(getApplicationContext(), "evaluation-list.xml").getChild();
				while (top != null) {
					if (top.getType().equals("card-title-layout")) {
						this.mInflater.inflate(R.layout.uiconfig_card_title_group, holder.view);
						LinearLayout titleLayout = (LinearLayout) holder.view.findViewById(R.id.crdTitleLayout);
						Component fields = top.getChild();
						while (fields != null) {
							if (fields.getType().equals("card-label-field")) {
								String fieldLabel = (String)fields.getAttribute("label");
								TextView txtView = new TextView(EvaluationListActivity.this, null, R.attr.CardTitleStyle);
								txtView.setText(fieldLabel);
								// Title labels are static text set once here; their ids are not
								// looked up later.
								txtView.setId(("txtView" + String.valueOf(fieldLabel)).hashCode());
								titleLayout.addView(txtView);
							}
							fields = fields.getNext();
						}
					} else if (top.getType().equals("card-text-layout")) {
						this.mInflater.inflate(R.layout.uiconfig_card_text_group, holder.view);
						LinearLayout textLayout = (LinearLayout) holder.view.findViewById(R.id.crdTextLayout);
						Component fields = top.getChild();
						while (fields != null) {
							if (fields.getType().equals("card-text-field")) {
								String fieldName = (String)fields.getAttribute("fieldname");
								TextView txtView = new TextView(EvaluationListActivity.this, null, R.attr.CardTextStyle);
								// The id is the absolute hash of txtView plus the field name, so
								// for a field named name it is abs of the hash of txtViewname;
								// updateFields rebuilds the same value to find this view, so the
								// two formulas must stay in step.
								txtView.setId(Math.abs(("txtView" + String.valueOf(fieldName)).hashCode()));
								textLayout.addView(txtView);
								mTextViewMap.put(fieldName, txtView);
							}
							fields = fields.getNext();
						}
					}
					top = top.getNext();
				}
				holder.txtInclusive = (TextView) convertView.findViewById(R.id.txtInclusive);
				holder.txtValue = (TextView) convertView.findViewById(R.id.txtValue);
				holder.imageView1 = (ImageView) convertView.findViewById(R.id.img1);
                holder.imageView2 = (ImageView) convertView.findViewById(R.id.img2);
                holder.imageView3 = (ImageView) convertView.findViewById(R.id.img3);
                holder.imageView4 = (ImageView) convertView.findViewById(R.id.img4);
                holder.imageView5 = (ImageView) convertView.findViewById(R.id.img5);
                holder.imageView6 = (ImageView) convertView.findViewById(R.id.img6);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (position != -1) {
				Evaluation object = theList.get(position);
				updateFields(object, holder);
				holder.txtValue.setText(object.getFormattedTotalSpend(getHelper(), mLabourRate));
				holder.txtInclusive.setText(mDf.format(object.getInclusiveHours()));
				
				// Capped at six because the row has six ImageViews; with 8 photos count is 6 and
				// the loop breaks when index reaches 6.
				int count = object.getPhotoDetailList().size();
				if (count > 6) {
					count = 6;
				}
				
				// Cleared first because a recycled row may still show another evaluation's
				// thumbnails; an evaluation with 2 photos leaves slots 3 to 6 empty.
				holder.imageView1.setImageBitmap(null);
				holder.imageView2.setImageBitmap(null);
				holder.imageView3.setImageBitmap(null);
				holder.imageView4.setImageBitmap(null);
				holder.imageView5.setImageBitmap(null);
				holder.imageView6.setImageBitmap(null);
				
				int index = 0;
				for (PhotoDetail p : object.getPhotoDetailList()) {
					if (index == count) {
						break;
					}
					byte[] buf = p.thumbNail;
					// Each stored thumbnail is decoded from its byte array on every bind.
					Bitmap bm = BitmapFactory.decodeByteArray(buf, 0, buf.length);
					switch (index) {
					case 0: holder.imageView1.setImageBitmap(bm);
					break;
					case 1: holder.imageView2.setImageBitmap(bm);
					break;
					case 2: holder.imageView3.setImageBitmap(bm);
					break;
					case 3: holder.imageView4.setImageBitmap(bm);
					break;
					case 4: holder.imageView5.setImageBitmap(bm);
					break;
					case 5: holder.imageView6.setImageBitmap(bm);
					break;
					}
					index++;
				}
			}
			return convertView;
		}

		/**
		 * For each configured field name, finds the TextView in this row's text layout by the
		 * hashed id and fills it: names ending in () are read by calling a method, others by
		 * reading a field.
		 */
		private void updateFields(Object object, ViewHolder holder) {
			Iterator<String> it = mTextViewMap.keySet().iterator();
			LinearLayout layout = (LinearLayout) holder.view.findViewById(R.id.crdTextLayout);
			while (it.hasNext()) {
				String name = it.next();
				TextView txt = (TextView) layout.findViewById((Math.abs(("txtView" + String.valueOf(name)).hashCode())));
				if (name.endsWith("()")) {
					txt.setText(getMethodValue(name, object));
				} else {
					txt.setText(getFieldValue(name, object));
				}
			}
		}
		
		/**
		 * Resolves a dotted path one field per step: for shortCode.name it reads field shortCode
		 * from instance, then name from that object. getDeclaredField sees only fields declared on
		 * the runtime class itself, not inherited ones. A null object at the last step gives an
		 * empty string; the final value is cast to String. Reflection failures are logged and give
		 * null.
		 */
		private String getFieldValue(String name, Object instance) {
			String value = null;
			try {
				int pos = name.indexOf(".");
			    if (pos != -1) {
			    	String n = name.substring(0,pos);
			    	Object a = instance.getClass().getDeclaredField(n).get(instance);
			    	value = getFieldValue(name.substring(pos+1),a);
			    } else {
			    	if (instance != null) {
			    		value = (String) instance.getClass().getDeclaredField(name).get(instance);
			    		Log.e("StdActivity", name + " = " + value);
			    	} else {
			    		value = "";
			    	}
			    }
			} catch (NoSuchFieldException x) {
				Log.e("StdActivity", x.getMessage(), x);
			} catch (IllegalAccessException x) {
				Log.e("StdActivity", x.getMessage(), x);
			} catch (IllegalArgumentException x) {
				Log.e("StdActivity", x.getMessage(), x);
			}
			return value;
		}

		/**
		 * Same path walk as getFieldValue, but the last segment is a call: getName() loses its
		 * last two characters and the no-argument method getName is invoked, its result turned
		 * into text with toString. Earlier segments must be fields; any reflection failure, or an
		 * exception thrown by the method, is logged and gives null.
		 */
		private String getMethodValue(String name, Object instance) {
			try {
				int pos = name.indexOf(".");
			    if (pos != -1) {
			    	String n = name.substring(0,pos);
			    	Field f = instance.getClass().getDeclaredField(n);
			    	Object a = f.get(instance);
			    	return getMethodValue(name.substring(pos+1),a);
			    } else {
			    	if (instance != null) {
			    		Class<?> c = instance.getClass();
			    		Method m = c.getDeclaredMethod(name.substring(0,name.length()-2));
			    		return m.invoke(instance).toString();
			    	} else {
			    		return "";
			    	}
			    }
			} catch (NoSuchMethodException x) {
				Log.e("StdActivity", x.getMessage(), x);
				return null;
			} catch (NoSuchFieldException x) {
				Log.e("StdActivity", x.getMessage(), x);
				return null;
			} catch (InvocationTargetException x) {
				Log.e("StdActivity", x.getMessage(), x);
				return null;
			} catch (IllegalAccessException x) {
				Log.e("StdActivity", x.getMessage(), x);
				return null;
			} catch (IllegalArgumentException x) {
				Log.e("StdActivity", x.getMessage(), x);
				return null;
			}
		}
		
		private Filter mFilter;

		public Filter getFilter() {
			// One Filter is created lazily and reused for every query.
			if (mFilter != null) return mFilter;
			return mFilter = new Filter() {
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// When nothing matches, performFiltering leaves values null and this
					// substitutes an empty list, so getCount still works.
					theList = (List<Evaluation>) results.values;
					if (theList == null) {
						theList = new ArrayList<Evaluation>();
					}
					notifyDataSetChanged();
				}

				// Runs off the UI thread as Android's Filter does, matching the lowercased query
				// as a substring of each lowercased name, so roof matches Roof Repair. A null or
				// empty query returns the whole original list.
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					List<Evaluation> filtered = new ArrayList<Evaluation>();
					// The first filter call copies the current list as the unfiltered source;
					// later searches filter this copy until setResults replaces the list.
					if (originalList == null) {
						originalList = new ArrayList<Evaluation>(theList);
					}

					if (constraint == null || constraint.length() == 0) {
						results.count = originalList.size();
						results.values = originalList;
					} else {
						String conStr = constraint.toString().toLowerCase();
						for (int i = 0; i < originalList.size(); i++) {
							Evaluation object = originalList.get(i);
							if (object.name.toLowerCase().contains(conStr)) {
								filtered.add(object);
							}
							results.count = filtered.size();
							results.values = filtered;
						}
					}
					return results;
				}
			};
		}

		/**
		 * Resets originalList, so a later search works from the new list.
		 */
		public void setResults(List<Evaluation> list) {
			theList = list;
			originalList = null;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return theList.size();
		}

		@Override
		public Object getItem(int position) {
			return theList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change as the filter narrows the list.
			return (long) position;
		}
	}

	/**
	 * Caches one row's views in the convertView tag; view is the data layout that holds the groups
	 * built from the XML.
	 */
	private static class ViewHolder {
		LinearLayout view;
		TextView txtValue;
		TextView txtInclusive;
		ImageView imageView1;
		ImageView imageView2;
		ImageView imageView3;
		ImageView imageView4;
		ImageView imageView5;
		ImageView imageView6;
	}
}
