/*
 * Shows one site's plant items as a searchable list for one job. From the list the user can open,
 * add, delete or re-instate items, scan a barcode to find one, and ask the server for the job's or
 * the site's assets. refresh() reloads the site's items from the database, flags the ones also
 * linked to the job, and recomputes whether local changes are pending. It then hands the list to
 * PlantListAdapter, whose Filter narrows it by the search text. A tap on a row opens
 * AssetFragmentActivity, and a long press toggles that row's action panel, which is tracked in
 * mActions. The autoSubmitAssets property is read once in onCreate: it hides the submit bar and,
 * for complete or off-site jobs, removes long press and add and locks editing.
 */
package com.selretro.workforce.plant;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.DataUpdateBroadcastReceiver;
import com.selretro.workforce.MenuBuilder;
import com.selretro.workforce.MenuData;
import com.selretro.workforce.PlantUpdate;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.SearchView;
import com.selretro.workforce.Searchable;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.entities.plant.JobPlantItem;
import com.selretro.workforce.entities.plant.PlantItem;
import com.selretro.workforce.entities.plant.PlantItemRequest;
import com.selretro.workforce.entities.plant.PlantStatus;
import com.selretro.workforce.entities.plant.WorkItem;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class PlantListActivity extends StdActivity implements Refresh, Searchable {

	@SuppressWarnings("unused")
	private static final String TAG = "PlantListActivity";
	/**
	 * Loaded once in onCreate and used only for the isComplete/isOffSite checks; the request paths
	 * re-read the job by id instead.
	 */
	private JobDetails mJob;
	private int mJobId;
	/**
	 * mSiteId selects which items are listed, and mJobId selects which of them are flagged as job
	 * plant.
	 */
	private int mSiteId;
	protected ListView listView;
	private PlantUpdate mPlantUpdate;
	private PlantListAdapter mAdapter;
	/**
	 * A new receiver is created in every onResume and cleared in onPause, so this is non-null only
	 * while the activity is resumed.
	 */
	private DataUpdateBroadcastReceiver mReceiver;
	private SearchView mSearchView;
	/**
	 * The bottom bar holding the submit button; getSearchResults sets its visibility on every
	 * reload.
	 */
	private View mSubmitView;
	/**
	 * Action panel of the row last long-pressed, matched against other rows by its position tag;
	 * null when no panel has been opened or after a tap closed it.
	 */
	protected View mActions = null;
	/**
	 * True when the last reload found any item in EDIT, NEW or REMOVED state; the request dialogs
	 * use it to warn that a request overrides those changes.
	 */
	boolean plantItemChanged;
	private boolean autoSubmitAssets;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plant_list_view);
        // Extract the required data
        Bundle bundle = this.getIntent().getExtras();
        // Bundle.getInt yields 0 when an extra is absent, so a missing id silently becomes 0.
        mJobId  = bundle.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
        mSiteId  = bundle.getInt("com.selretro.workforce.intent.extra.SITE_DETAILS_ID");
        mJob = JobDetails.findForId(getHelper(), mJobId);
        // Starts empty; the refresh() in onResume fills it.
        mAdapter = new PlantListAdapter(this, new ArrayList<PlantItem>());
		// Fixed for the activity's life, so a change to the property only takes effect on the next
		// onCreate.
		if (JobPropertyCode.autoSubmitAssets(getHelper()))
		{
			autoSubmitAssets = true;
		}
		else
		{
			autoSubmitAssets = false;
		}
        mPlantUpdate = new PlantUpdate(mJobId, mSiteId, this);
        listView = (ListView) findViewById(R.id.listView1);
        listView.setAdapter(mAdapter);
        // Respond to the click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// A tap first closes any open action panel. If the tapped row owns that panel, the
            	// tap only closes it and does not open the item. Tags hold row positions set in
            	// getView, so a panel tagged 2 and a tap on row 2 give showing = true.
            	boolean showing = false;
            	if (mActions != null)
				{
                	mActions.setVisibility(View.GONE);
					View v2 = view.findViewById(R.id.rlActions);
					if (v2 != null && mActions.getTag().equals(v2.getTag()))
					{
						showing = true;
					}
					mActions = null;
				}
            	if (showing == false)
				{
					PlantItem plantItem = (PlantItem) listView.getItemAtPosition(position);
					if (plantItem != null) {
						viewPlantItem(plantItem);
					}
				}
            }
        });
		// With autoSubmitAssets on and the job complete or off-site, no long-press listener is
		// set, so the delete/re-instate panel can't be opened; in every other case it is set.
		if (autoSubmitAssets) {
			if (mJob.isComplete() || mJob.isOffSite()) {
				//Don't allow long press - don't allow any changes
			} else {
				setOnLongClickListener();
			}
		} else {
			setOnLongClickListener();
		}
        mSearchView = (SearchView) findViewById(R.id.searchView);
        mSearchView.setSearchable(this);
        mSubmitView = (View) findViewById(R.id.layoutBottom);
        Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Submits pending changes through PlantUpdate; the button is reachable only while
				// the bar is visible, which needs plantItemChanged true and autoSubmitAssets off.
				mPlantUpdate.sendChangedPlant(true);
			}
		});
		// The add action appears when creating plant is allowed and either autoSubmitAssets is off
		// or the job is neither complete nor off-site; both branches register the same listener.
		if (addAllowed())
		{
			if(!autoSubmitAssets)
			{
				setSubAction(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						addPlant();
					}
				});
			}
			else if(!mJob.isComplete() && !mJob.isOffSite())
			{
				setSubAction(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						addPlant();
					}
				});
			}
		}

        setBackButtonAndTitle(R.string.plant_list);
    }

    private void setOnLongClickListener() {
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows without an action panel consume the long press and do nothing.
				View v2 = view.findViewById(R.id.rlActions);
				if (v2 == null)
				{
					return true;
				}
				// Toggles this row's panel and hides a different row's open panel, so at most one
				// panel shows at a time.
				v2.setVisibility(v2.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				if (mActions != null && ! mActions.getTag().equals(v2.getTag()))
				{
					mActions.setVisibility(View.GONE);
				}
				mActions = v2;
				// Returning true consumes the event, so the tap listener does not also fire.
				return true;
			}
		});
	}

	@Override
    protected void buildMenu() {    	
    	// The plant menu entries are appended to the current menu list before super.buildMenu()
    	// runs.
    	List<MenuData> menuData = MenuBuilder.inflate(this, R.menu.plant_list_menu);
    	List<MenuData> currentList = mMenuAdapter.getCurrentMenuList();
    	for (int i = 0; i < menuData.size(); i++)
    	{
    		currentList.add(menuData.get(i));
    	}	    	
    	mMenuAdapter.setCurrentMenuList(currentList);
    	super.buildMenu();
    }

    /* (non-Javadoc)
	 * @see com.selretro.workforce.StdActivity#onMenuOptionSelected(com.selretro.workforce.MenuData)
	 */
	@Override
	protected void onMenuOptionSelected(MenuData menuData) {
    	// Each option handled here also toggles the sliding menu; super.onMenuOptionSelected runs
    	// for every option, handled or not.
    	if(menuData.id == R.id.itemJobPlantRequest)
    	{
    		makeJobPlantRequest();
    		this.getSlidingMenu().toggle();
    	}
    	else if(menuData.id ==  R.id.itemSitePlantRequest)
    	{
    		// The static flag is set before makeSitePlantRequest checks allowPlantRequest or shows
    		// its dialogs, so it is set even when no request ends up being sent.
    		PlantUpdate.siteRequestRequired = true;
    		makeSitePlantRequest();
    		this.getSlidingMenu().toggle();
    	}
		else if(menuData.id == R.id.itemScanRequest)
		{
			findUsingBarCode();
			this.getSlidingMenu().toggle();
		}
		super.onMenuOptionSelected(menuData);
	}

	@Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume, so edits made in AssetFragmentActivity show up on
        // return.
        refresh();
        IntentFilter intentFilter = new IntentFilter("Data Update");
        mReceiver = new DataUpdateBroadcastReceiver(this);
        // From Android 13 a context-registered receiver takes an export flag; RECEIVER_EXPORTED
        // lets broadcasts from outside the app reach it, while older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(mReceiver, intentFilter, RECEIVER_EXPORTED);
        }
        else
        {
            registerReceiver(mReceiver, intentFilter);
        }
    }
    
    @Override
	public void onPause() {
		super.onPause();
		// Unregistering here balances the registration in onResume; each resume then registers a
		// fresh receiver.
		unregisterReceiver(mReceiver);
		mReceiver = null;
	}

	@Override
	public void refresh() {
		// getSearchResults also updates plantItemChanged and the submit bar, so every refresh
		// recomputes them.
		List<PlantItem> theList = (List<PlantItem>) getSearchResults();
		// Replaces both the shown list and the filter snapshot with the freshly loaded list.
		mAdapter.setSearchArrayList(theList);
		// The search is cleared after the reload, so the empty search publishes the reloaded
		// list and not the one it replaced.
		mSearchView.clearSearch();
		setTheTitle();
	}

	private void viewPlantItem(PlantItem plantItem) {
		// Items in NEW state open in create mode; all others open for editing.
		viewPlantItem(plantItem, plantItem.getChangeState() == PlantStatus.NEW ? true : false);
    }

    private void viewPlantItem(PlantItem plantItem, boolean isCreate) {
		Intent i = new Intent(this, AssetFragmentActivity.class);
		// An item without a database id, such as a blank PlantItem from addPlant, is passed as -1.
		i.putExtra("com.selretro.workforce.intent.extra.PLANT_ITEM_ID", plantItem.id != null ? plantItem.id : -1);
		i.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJobId);
        i.putExtra("com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_IS_CREATE", isCreate);
        i.putExtra("com.selretro.workforce.intent.extra.JOB_PLANT",plantItem.isJobPlant);
		i.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.plant_list));
		// Editing is locked only when autoSubmitAssets is on and the job is complete or off-site;
		// with autoSubmitAssets off and a complete job the flag is still false.
		if (autoSubmitAssets)
		{
			if (mJob.isComplete() || mJob.isOffSite())
			{
				i.putExtra("com.selretro.workforce.intent.extra.LOCK_EDITABLE", true);
			}
			else
			{
				i.putExtra("com.selretro.workforce.intent.extra.LOCK_EDITABLE", false);
			}
		}
		else
		{
			i.putExtra("com.selretro.workforce.intent.extra.LOCK_EDITABLE", false);
		}
		// The barcode is null for a blank item from addPlant() and is the scanned code for an item
		// created from onScanCode.
		i.putExtra("com.selretro.workforce.intent.extra.PLANT_BARCODE", plantItem.barcode);
		startActivity(i);
    }

    protected PlantItem getPlantItem(MenuItem item) {
        // Assumes the menu item came from a context menu on this list, since getMenuInfo() is cast
        // to AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        return (PlantItem) listView.getItemAtPosition(info.position);
    }

    protected List<PlantItem> getSearchResults() {
    	List<PlantItem> list=  PlantItem.findForSite(getHelper(), mSiteId);
    	// OK are any part of the job list?
    	List<PlantItem> jobPlant = JobPlantItem.findForJob(getHelper(), mJobId);
    	// Marks site items whose id equals a job item's id. Objects.equals compares by value and
    	// also matches two null ids. The inner loop stops at the first match, so 40 site items and
    	// 5 job items cost at most 200 comparisons.
    	for (PlantItem item : jobPlant) {
    		for(PlantItem plant : list) {
    			if (Objects.equals(item.id, plant.id)) {
    				plant.isJobPlant = true;
    				break;
    			}
    		}
    	}
		// Only EDIT, NEW and REMOVED count as pending changes; SENT, CLEAR and REMOVED_SENT items
		// do not.
		plantItemChanged = false;
		for(PlantItem plant : list) {
			if (plant.getChangeState() == PlantStatus.EDIT || plant.getChangeState() == PlantStatus.NEW || plant.getChangeState() == PlantStatus.REMOVED) {
				plantItemChanged = true;
				break;
			}
		}
		// Despite its name this method also sets the submit bar: always hidden under
		// autoSubmitAssets, otherwise shown only while changes are pending.
		if (autoSubmitAssets)
		{
			mSubmitView.setVisibility(View.GONE);
		} else {
			mSubmitView.setVisibility(plantItemChanged ? View.VISIBLE : View.GONE);
		}
		return list;
    }

    protected void makeJobPlantRequest() {
    	if (!mPlantUpdate.allowPlantRequest())
		{
			return;
		}
		// The job is re-read rather than taken from mJob, so plantRequestActive() sees the request
		// state saved by an earlier request in this session.
		JobDetails job = JobDetails.findForId(getHelper(), mJobId);
		// When a request is already active, the resend path asks once and skips the warning about
		// overriding local changes. A first request adds that second confirmation whenever
		// plantItemChanged is true.
		if (job.plantRequestActive())
		{
			new CustomDialog(this).setTitle("Job assets request already sent")
				.setMessage("Request again?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    				@Override
					public void onClick(DialogInterface dialog, int which) {
    					doJobPlantRequest();
    				}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
    				
    				@Override
					public void onClick(DialogInterface dialog, int which) {}
				})
    		.show();
		}
		else
		{
			new CustomDialog(this).setTitle("Please Confirm")
			.setMessage("Request all the assets associated with this job?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (plantItemChanged)
					{
						new CustomDialog(PlantListActivity.this).setTitle("Please Confirm")
						.setMessageKeepCase("This will override any changes made to your assets. Are you sure you wish to continue?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    				@Override
							public void onClick(DialogInterface dialog, int which) {
								doJobPlantRequest();
		    				}

						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {

		    				@Override
							public void onClick(DialogInterface dialog, int which) {}
						})
						.show();
					}
					else
					{
						doJobPlantRequest();
					}
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {}
			})
			.show();
		}
    }

	private void doJobPlantRequest() {
		// Picks the XML request or the legacy field-by-field message according to
		// usingNewPlantRequest().
		if (usingNewPlantRequest())
		{
			sendPlantRequest();
		}
		else
		{
			sendPlantRequestOld();
		}
	}

	private void sendPlantRequest() {
		try
		{
			JobDetails job = JobDetails.findForId(getHelper(), mJobId);
			PlantItemRequest request = new PlantItemRequest();
			request.company = job.companyNo;
			request.taskRef = job.jobNo;
			request.siteRef = job.siteDetails.accountNo;
			request.msgType = "JOB_PLANT_ITEM_REQUEST";
			request.setUserRequest(true);
			// The request is marshalled to XML and written length-first, for example writeInt(512)
			// followed by 512 bytes, so the receiver knows where the payload ends.
			byte [] xml = XMLMarshaller.toXML(request);
			Message msg = createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
			msg.setType(request.msgType);
	      	msg.writeInt(xml.length);
	      	msg.writeBytes(xml);
	      	sendMessage(msg);
		    // The job's request state and date are saved only after sendMessage returns; any
		    // exception along the way is rethrown unchecked.
		    job.plantReqState = "Requested/Waiting";
		    job.plantReqDate = new Date();
		    job.update(getHelper());
	      	CustomToast.makeText(this, "Assets requested", Toast.LENGTH_SHORT).show();
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private void sendPlantRequestOld() {
		try
		{
			JobDetails job = JobDetails.findForId(getHelper(), mJobId);
			Message msg = createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
	      	// The legacy message carries four UTF strings in a fixed order: "1", the company
	      	// number, the job number and the site account number. The receiver must read them in
	      	// that order.
	      	msg.setType("JOB_PLANT_REQUEST");
	      	msg.writeUTF("1");
	      	msg.writeUTF(String.valueOf(job.companyNo));
	      	msg.writeUTF(job.jobNo);
	      	msg.writeUTF(job.siteDetails.accountNo);
	      	sendMessage(msg);
		    job.plantReqState = "Requested/Waiting";
		    job.plantReqDate = new Date();
		    job.update(getHelper());
	      	CustomToast.makeText(this, "Assets requested", Toast.LENGTH_SHORT).show();
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

    private void makeSitePlantRequest() {	
    	if (!mPlantUpdate.allowPlantRequest())
		{
			return;
		}
		// The site is read fresh so plantRequestActive() reflects its saved request state.
		SiteDetails site = SiteDetails.findForId(getHelper(), mSiteId);
		if (site.plantRequestActive())
		{
			new CustomDialog(this).setTitle("Site assets request already sent")
					.setMessage("Request again?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    				@Override
					public void onClick(DialogInterface dialog, int which) {
    					doSitePlantRequest();
    				}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
    				
    				@Override
					public void onClick(DialogInterface dialog, int which) {}
				})
    		.show();
		}
		else
		{
			new CustomDialog(this).setTitle("Please Confirm")
					.setMessage("Request all the assets associated with this site?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (plantItemChanged)
							{
			    				new CustomDialog(PlantListActivity.this).setTitle("Please Confirm")
			    				.setMessageKeepCase("This will override any changes made to your assets. Are you sure you wish to continue?")
			    				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						    				@Override
											public void onClick(DialogInterface dialog, int which) {
			    								doSitePlantRequest();
						    				}
			
									})
									.setNegativeButton("No", new DialogInterface.OnClickListener() {
			
						    				@Override
											public void onClick(DialogInterface dialog, int which) {}
					    				})
					    				.show();
	    				}
	    				else
	    				{
	    					doSitePlantRequest();
	    				}						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {}
					})
					.show();
		}
    }

	private void doSitePlantRequest() {
		if(usingNewPlantRequest())
		{
			// Unlike the job request, sending the site request and recording it are both left to
			// PlantUpdate.
			mPlantUpdate.sendSitePlantRequest();
		}
		else
		{
			mPlantUpdate.sendSitePlantRequestOld();
		}
	}

	protected boolean usingNewPlantRequest() {
		// Any value other than exactly "true" selects the legacy format; when the property is
		// unset, the default "true" selects the XML request.
		return JobPropertyCode.getProperty(getHelper(), "vixen.jobs.new.plant.request", "true").equals("true");
	}

    private void addPlant(PlantItem item) {
    	// A newly added item is never flagged as job plant and always opens in create mode.
    	item.isJobPlant = false;
    	viewPlantItem(item, true);
    }

    private void addPlant() {  	
    	PlantItem item = new PlantItem();
    	addPlant(item);
    }

    private boolean addAllowed() {
    	// Only the exact value "1" allows creating plant; this gates the add action and the create
    	// offer after a failed scan.
    	return JobPropertyCode.getProperty(getHelper(), "jobs.create.plant").equals("1");
    }

    private void deleteItem(PlantItem item) {
    	final DatabaseHelper helper = getHelper();
    	new CustomDialog(this).setTitle("Plant")
    		.setMessage("Remove asset '" + item.description + "' ?")
    		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    		@Override
				public void onClick(DialogInterface dialog, int which) {
	    			// The list is reloaded only when deleteItem reports success; otherwise the
	    			// rows stay as shown.
	    			if (item.deleteItem(helper))
					{
	    				refresh();
					}
	    		}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
	    		@Override
				public void onClick(DialogInterface dialog, int which) {}
			})
			.show();
    }

    private void reinstateItem(PlantItem item) {
    	final DatabaseHelper helper = getHelper();
    	new CustomDialog(this).setTitle("Asset")
    		.setMessage("Re-instate asset '" + item.description + "' ?")
    		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    		@Override
				public void onClick(DialogInterface dialog, int which) {
	    			// A REMOVED item is simply set back to CLEAR. A REMOVED_SENT item becomes a
	    			// NEW item with plantRef "AUTO". Items in any other state are saved unchanged.
	    			if (item.getChangeState() == PlantStatus.REMOVED)
	    			{
	    				item.setChangeState(PlantStatus.CLEAR);
	    			}
	    			else if (item.getChangeState() == PlantStatus.REMOVED_SENT)
	    			{
	    				item.plantRef = "AUTO";
	    				item.setChangeState(PlantStatus.NEW);
	    			}
	    			// The list is reloaded only when the update succeeds.
	    			if (item.update(helper)) {
	    				refresh();
	    			}
	    		}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
	    		@Override
				public void onClick(DialogInterface dialog, int which) {}
			})
			.show();
    }

    /**
     * Keeps two lists: theList holds the rows currently shown, and originalList is the unfiltered
     * snapshot the filter searches. setSearchArrayList points both at the same list, while a
     * filter pass replaces only theList.
     */
    public class PlantListAdapter extends BaseAdapter implements Filterable {
    	
    	private LayoutInflater mInflater;
        protected List<PlantItem> theList;
        protected List<PlantItem> originalList;

    	public PlantListAdapter(Context context, List<PlantItem> list) {
            mInflater = LayoutInflater.from(context);
            theList = list;
        }

    	private Filter mFilter;

    	@Override
		public Filter getFilter() {
    		// One Filter is created on first use and reused for every later search.
    		if (mFilter != null) return mFilter;
    		Filter filter = new Filter() {
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// Android's Filter runs performFiltering on a worker thread and publishResults
					// on the UI thread, so theList is swapped only here.
					theList = (List<PlantItem>) results.values;
					if (theList == null)
					{
						theList = new ArrayList<PlantItem>();
					}
					notifyDataSetChanged();
					setTheTitle();
				}

				@Override
				protected FilterResults performFiltering(
						CharSequence constraint) {
					FilterResults result = new FilterResults();
					List<PlantItem> temp = new ArrayList<PlantItem>();
					if (originalList == null)
					{
						// The unfiltered list is captured on the first filter pass and then kept,
						// so an empty search always brings back this snapshot. refresh() replaces
						// both theList and this snapshot.
						originalList = new ArrayList<PlantItem>(theList);
					}
					if (constraint != null && constraint.length() != 0) {
						// Matching is a case-insensitive substring test on catalogNo, description,
						// location1, model and serialNo. The else-if chain adds each item at most
						// once, so "ab" found in both catalogNo and model adds the item once.
						String filter = constraint.toString().toLowerCase();
						// Each filter pass searches originalList, the full site list, so
						// shortening the search text brings back items excluded earlier.
						for (int i = 0; i < originalList.size(); i++) {
							PlantItem data = originalList.get(i);
							if (data.catalogNo.toLowerCase().contains(filter)) {
								temp.add(data);
							}
							else if (data.description.toLowerCase().contains(filter)) {
								temp.add(data);
							}
							else if (data.location1.toLowerCase().contains(filter)) {
								temp.add(data);
							}
							else if (data.model.toLowerCase().contains(filter)) {
								temp.add(data);
							}
							else if (data.serialNo.toLowerCase().contains(filter)) {
								temp.add(data);
							}
							// count and values are set only inside the loop. With a non-empty
							// search and an empty originalList, the result keeps its default values,
							// and publishResults then swaps the null for an empty list.
							result.count = temp.size();
							result.values = temp;
						}
					} else {
						// A null or empty search returns originalList itself, so theList and
						// originalList then refer to the same list.
						result.count = originalList.size();
						result.values = originalList;
					}
					return result;
				}    			
    		};
    		return mFilter = filter;
		}

    	public void setSearchArrayList(List<PlantItem> list) {
            theList = list;
            originalList = list;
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
            // Row ids are positions, not item ids, so they change whenever the filter changes.
            return position;
        }

    	@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled; the holder caches the child views so findViewById runs only when
            // a row is first inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.plant_list_row, null);

                holder = new ViewHolder();
				holder.btnDelete = (Button) convertView.findViewById(R.id.btnDelete);
				holder.txt1 = (TextView) convertView.findViewById(R.id.txt1);
                holder.txt2 = (TextView) convertView.findViewById(R.id.txt2);
                holder.txt3 = (TextView) convertView.findViewById(R.id.txt3);
                holder.txt4 = (TextView) convertView.findViewById(R.id.txt4);
                holder.imgJob = (ImageView) convertView.findViewById(R.id.imageJob);
                holder.img2 = (ImageView) convertView.findViewById(R.id.imageStatus);
                convertView.setTag(holder);
            } else {
            	holder = (ViewHolder) convertView.getTag();
            }
			View actions = convertView.findViewById(R.id.rlActions);
			// The panel is hidden on every bind so a recycled row doesn't show a panel opened for
			// another item. Its tag is set to the position so the tap and long-press listeners can
			// tell rows apart.
			actions.setVisibility(View.GONE);
        	if (position != -1)
			{
				actions.setTag(position);
				final PlantItem item = theList.get(position);
				// On click the item is read again from theList at this position. The button acts
				// as its label says: delete for live items, re-instate for REMOVED or REMOVED_SENT
				// ones. The panel is hidden afterwards.
				holder.btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (position != -1)
						{
							final PlantItem item = theList.get(position);
							if (item.getChangeState() != PlantStatus.REMOVED && item.getChangeState() != PlantStatus.REMOVED_SENT)
							{
								deleteItem(item);
							}
							else
							{
								reinstateItem(item);
							}
						}
						actions.setVisibility(View.GONE);
					}
				});
				boolean removed = item.getChangeState() == PlantStatus.REMOVED || item.getChangeState() == PlantStatus.REMOVED_SENT;
				holder.btnDelete.setText(removed ? "Re-instate" : "Delete");
				// Visibility is recomputed on every bind, so the property and work-item checks in
				// deleteAllowed run once per row shown.
				holder.btnDelete.setVisibility(deleteAllowed(item) ? View.VISIBLE : View.GONE);
				holder.txt1.setText(item.catalogNo);
                holder.txt2.setText(item.description);
                holder.txt3.setText(item.location1);
                holder.txt4.setText(item.model);
                holder.imgJob.setVisibility(item.isJobPlant ? View.VISIBLE : View.GONE);
                holder.img2.setVisibility(View.VISIBLE);
                // SENT, REMOVED, NEW and EDIT each get an icon; every other state, including CLEAR
                // and REMOVED_SENT, hides the image.
                switch(item.getChangeState()) {
                case SENT:
                	holder.img2.setImageResource(R.drawable.sent);
                	break;
                case REMOVED:
                	holder.img2.setImageResource(R.drawable.removed);
                	break;
                case NEW:
                	holder.img2.setImageResource(R.drawable.created);
                	break;
                case EDIT:
                	holder.img2.setImageResource(R.drawable.edit);
                	break;
                default:
                	holder.img2.setVisibility(View.GONE);
                	break;
                }
                parent.invalidateDrawable(holder.img2.getDrawable());
        	}
            return convertView;
        }

		private class ViewHolder {
            TextView txt1;
            TextView txt2;
            TextView txt3;
            TextView txt4;
			Button btnDelete;
            ImageView img2;
            ImageView imgJob;
        }

		/**
		 * Deletion needs the "jobs.delete.plant" property to be "1", the item not to be job plant,
		 * and no work items on it. The checks stop at the first failure, so the work-item query
		 * runs only when the first two pass.
		 */
		private boolean deleteAllowed(PlantItem plantItem) { 
			boolean allowed = JobPropertyCode.getProperty(getHelper(), "jobs.delete.plant").equals("1");
			if (allowed) {
				allowed = !plantItem.isJobPlant;
			}
			if (allowed) {
				allowed = !WorkItem.workItemsExistOnPlant(getHelper(), plantItem.id);
			}
			return allowed;
		}
    }

	@Override
	public void filter(CharSequence textToSearch) {
		// Called by the SearchView through Searchable. Filtering is asynchronous, so the count in
		// the title is updated later in publishResults, not here.
		mAdapter.getFilter().filter(textToSearch);
	}

	@Override
	public void setTheTitle() {
		// Counts the rows shown after filtering; with 3 of 10 items matching, the subtitle ends in
		// "(3)".
		int count = mAdapter.getCount();
		setSubTitle(getString(R.string.plant_list) + " (" + String.valueOf(count) + ")");
	}

	public void findUsingBarCode() {
		// ZXing's IntentIntegrator starts the scanner, and the result returns to onActivityResult
		// under IntentIntegrator.REQUEST_CODE.
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.initiateScan();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, cancelled scans and results without extras are ignored.
		if(requestCode == IntentIntegrator.REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String barcode = bundle.getString("SCAN_RESULT");
					onScanCode(barcode);
				}
			}
		}		
    }

	private void onScanCode(String barcode) {
		// The barcode lookup covers only this site's items.
		List<PlantItem> list = PlantItem.findForSiteAndBarcode(getHelper(), mSiteId, barcode);
		if (list.size() > 0) {
			if (list.size() == 1) {
				// A single match opens in edit mode even if it is NEW, unlike a tap, which opens
				// NEW items in create mode.
				viewPlantItem(list.get(0), false);
			}
			else {
				// Several matches, for example 2, only produce a toast with the count; no item is
				// opened.
				CustomToast.makeTextKeepCase(this, "There are " + list.size() + " assets with barcode reference: " + barcode + ". Cannot resolve to a single asset.", Toast.LENGTH_SHORT).show();
			}
		}
		else {
			final String message = String.format("Unable to find asset with barcode %s.", barcode);
			// With no match, the user is offered a new item prefilled with the barcode when adding
			// is allowed; otherwise the miss is only reported.
			if (addAllowed()) {
				new CustomDialog(this).setTitle("Asset not found")
						.setMessageKeepCase(String.format("%s Would you like to create it now?", message))
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								PlantItem item = new PlantItem();
								item.barcode = barcode;
								addPlant(item);
							}
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.show();
			}
			else {
				CustomToast.makeTextKeepCase(this, message, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
