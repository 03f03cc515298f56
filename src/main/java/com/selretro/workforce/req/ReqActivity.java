/*
 * Shows one requisition, loaded by the id in the launching intent: its job number, supplier, order
 * number, item count and a timeline of status dates. From here the user can submit it or open
 * related screens from a menu. refresh() reloads the record and rebuilds the display; it runs on
 * every resume, and the data-update receiver registered in onResume is given this activity as its
 * Refresh target. Submitting checks the supplier and items and asks for confirmation. It then
 * either submits directly or, when a job property asks for it, offers the amend screen, whose OK
 * result closes this screen as well.
 */
package com.selretro.workforce.req;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.App;
import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.DataUpdateBroadcastReceiver;
import com.selretro.workforce.MenuBuilder;
import com.selretro.workforce.MenuData;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.entities.req.DelDetails;
import com.selretro.workforce.entities.req.ReqDetails;
import com.selretro.workforce.entities.req.ReqStatus;
import com.selretro.workforce.entities.req.staticcodes.ReqStatusCode;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;
import com.j256.ormlite.misc.TransactionManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class ReqActivity extends StdActivity implements Refresh {

    /**
     * Request code for the amend screen, matched in onActivityResult.
     */
    private static final int REQ_AMEND = 1;
    
    /**
     * Container of the submit button, made visible by refresh only while the requisition is being
     * entered and has at least one item.
     */
    private View mSubmitView;

	/**
	 * Created and registered in onResume, then unregistered and cleared in onPause, so it exists
	 * only while the screen is in the foreground.
	 */
	private DataUpdateBroadcastReceiver mReceiver;


	/**
	 * Used by addActivity, which re-applies this same pattern before each format.
	 */
	protected SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	private DecimalFormat mDf = new DecimalFormat("###0.00");

	/**
	 * Loaded once in onCreate and re-read from the database on every refresh; the menu, the submit
	 * checks and every screen launched from here key off its id.
	 */
	private ReqDetails mReqDetails;
	 
    private TextView mTxtReqId;
    private TextView mTxtJobNo;
    private TextView mTxtSupplier;
    private TextView mTxtOrderNo;
    private TextView mTxtItems;

    private LinearLayout mActivityHolder;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.req);


		// getInt returns 0 when the key is absent, so the launching intent must carry the
		// requisition id extra.
		Integer reqId = getIntent().getExtras().getInt("com.selretro.workforce.intent.extra.REQ_ID");

		mReqDetails = ReqDetails.findForId(getHelper(), reqId);
		
		mTxtReqId = (TextView) findViewById(R.id.txtReqId);
		mTxtJobNo = (TextView) findViewById(R.id.txtJobNo);
		mTxtSupplier = (TextView) findViewById(R.id.txtSupplier);
		mTxtOrderNo = (TextView) findViewById(R.id.txtOrderNo);
		mTxtItems = (TextView) findViewById(R.id.txtItems);
		

		App app = (App) getApplicationContext();
		mTxtJobNo.setText(mReqDetails.jobDetails.getJob(app.isVixen()));
		
		
		// The supplier can only be changed while the requisition is being entered; otherwise no
		// tap handler is set and the row's drawables are removed so it no longer looks tappable.
		if (mReqDetails.isEntering())
		{
			mTxtSupplier.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					chooseSupplier();
				}
	        });
		}
		else
		{
			mTxtSupplier.setCompoundDrawables(null, null, null, null);
		}
	        
		mTxtItems.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showItems();
			}
        });
		

 		mSubmitView = findViewById(R.id.layoutBtns);

 		Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
 		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				submitRequisition();
			}
		});
        
        
        setBackButtonAndTitle(R.string.rq_requisition);
        
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// From API 33 a receiver must declare whether it is exported, so the flagged overload is
		// used there.
		IntentFilter filter = new IntentFilter("Data Update");
		mReceiver = new DataUpdateBroadcastReceiver(this);
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mReceiver, filter, RECEIVER_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}

		// Runs after registration so the screen shows any changes made in screens opened from
		// here.
		refresh();
		
	}

	@Override
	public void onPause() {
		
		super.onPause();

		// Pairs with the registration in onResume; unregistering a receiver that is not registered
		// throws.
		unregisterReceiver(mReceiver);
		mReceiver = null;
	}
	
	/**
	 * Appends one timeline row with the status icon, label and formatted date. A null date means
	 * that step has no timestamp, so no row is added. mActivityHolder must already be set, which
	 * refresh does before calling this.
	 */
	private void addActivity(ReqStatus reqStatus, String text, Date date)
	{
		if (date == null)
		{
			return;
		}
		

		LinearLayout row = (LinearLayout) View.inflate(this, R.layout.req_activity_row, null);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, // width
				LinearLayout.LayoutParams.WRAP_CONTENT); // height
		row.setLayoutParams(llp);

		ImageView imageType = (ImageView) row.findViewById(R.id.imageType);
		TextView txtDesc = (TextView) row.findViewById(R.id.txtDesc);
		TextView txtDateTime = (TextView) row.findViewById(R.id.txtDateTime);
		
		imageType.setImageResource(ReqStatusCode.getImageResource(ReqStatus.getValue(reqStatus)));
		row.invalidateDrawable(imageType.getDrawable());
		
		txtDesc.setText(text);
		
		sdf.applyPattern("dd/MM/yyyy HH:mm");
		txtDateTime.setText(sdf.format(date));
		
		mActivityHolder.addView(row);
	}


	/**
	 * Re-reads the requisition and its codes, then rewrites the header fields, item count,
	 * timeline and submit-button visibility. The timeline is cumulative: each later status adds
	 * its row after the earlier steps. For example, ORDERED shows Submitted then Ordered, and
	 * DELIVERY_CONFIRMED shows up to five rows, each one skipped when its date is null.
	 */
	public void refresh()
	{
		mReqDetails.refresh(getHelper());
		// The status and supplier codes are refreshed separately so their code and display details
		// are also read from the database.
		mReqDetails.reqStatusCode.refresh(getHelper());
		mReqDetails.supplierCode.refresh(getHelper());
		
		mTxtReqId.setText(mReqDetails.reqId);
		mTxtSupplier.setText(mReqDetails.supplierCode.getDisplayDetails());
		mTxtOrderNo.setText(mReqDetails.getOrderNo());
		
		
		int count = mReqDetails.getReqItemDetailsList().size();
		String entries = getString(R.string.rq_entries);
		
		// Three items, for example, show as the rq_entries text followed by " (3)".
		mTxtItems.setText(entries + " (" + count + ")");
		
		mActivityHolder = (LinearLayout) findViewById(R.id.rlActivityHolder);
		// Cleared on each refresh so rows from the previous pass are not repeated.
		mActivityHolder.removeAllViews();

		switch (ReqStatus.getValue(mReqDetails.reqStatusCode.code))
		{
			case CREATED:
				// A created requisition uses the current time rather than a stored date, so this
				// row's time changes on every refresh.
				addActivity(ReqStatus.CREATED, "Created", new Date());
				break;
				
			case SUBMITTED:
			// These in-progress states all show only the Submitted step.
			case RECEIVED:
			case AWAITING_APPROVAL:
			case WITH_PURCHASER:
				addActivity(ReqStatus.SUBMITTED, "Submitted", mReqDetails.dateSubmitted);
				break;
				
			case ORDERED:
				addActivity(ReqStatus.SUBMITTED, "Submitted", mReqDetails.dateSubmitted);
				addActivity(ReqStatus.ORDERED, "Ordered", mReqDetails.dateOrdered);
				break;
				
			case AVAILABLE:
				addActivity(ReqStatus.SUBMITTED, "Submitted", mReqDetails.dateSubmitted);
				addActivity(ReqStatus.ORDERED, "Ordered", mReqDetails.dateOrdered);
				addActivity(ReqStatus.AVAILABLE, "Available", mReqDetails.dateAvailable);
				break;
				
			case PART_DELIVERED:
				addActivity(ReqStatus.SUBMITTED, "Submitted", mReqDetails.dateSubmitted);
				addActivity(ReqStatus.ORDERED, "Ordered", mReqDetails.dateOrdered);
				addActivity(ReqStatus.AVAILABLE, "Available", mReqDetails.dateAvailable);
				addActivity(ReqStatus.PART_DELIVERED, "Partial Delivery", mReqDetails.dateDelivered);
				break;
			
			case DELIVERY_CONFIRMED:
				addActivity(ReqStatus.SUBMITTED, "Submitted", mReqDetails.dateSubmitted);
				addActivity(ReqStatus.ORDERED, "Ordered", mReqDetails.dateOrdered);
				addActivity(ReqStatus.AVAILABLE, "Available", mReqDetails.dateAvailable);
				addActivity(ReqStatus.PART_DELIVERED, "Partial Delivery", mReqDetails.dateDelivered);
				addActivity(ReqStatus.DELIVERY_CONFIRMED, "Delivery Confirmed", mReqDetails.dateCompleted);
				break;
			
			// Any other status leaves the timeline empty.
			default:
				break;
		}
		
		// Submit is offered only for a requisition still being entered with at least one item.
		if (mReqDetails.isEntering() && count > 0)
		{
			mSubmitView.setVisibility(View.VISIBLE);
		}
		else
		{
			mSubmitView.setVisibility(View.GONE);
		}
	}
	
	

	/**
	 * Each launcher below passes the requisition id and this screen's title under the BACK_LABEL
	 * extra.
	 */
	private void chooseSupplier()
	{
		Intent intent = new Intent(this, SupplierCodeLookupActivity.class);
		intent.putExtra("com.selretro.workforce.intent.extra.REQ_ID", mReqDetails.id);
		intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.rq_requisition));
		startActivity(intent);
	}
	
	private void showItems()
	{
		Intent intent = new Intent(this, ReqItemListActivity.class);
		intent.putExtra("com.selretro.workforce.intent.extra.REQ_ID", mReqDetails.id);
		intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.rq_requisition));
		startActivity(intent);
	}
	
	private void showDeliveries()
	{
		Intent intent = new Intent(this, DeliveryListActivity.class);
		intent.putExtra("com.selretro.workforce.intent.extra.REQ_ID", mReqDetails.id);
		intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.rq_requisition));
		startActivity(intent);
	}

	/**
	 * Reuses an unsent delivery for this requisition if one exists, telling the user so; otherwise
	 * it creates one. Either way the delivery screen opens on it.
	 */
	private void addDelivery() {
		DelDetails delDetails = DelDetails.findUnsent(getHelper(), mReqDetails);
		if (delDetails != null)
		{
			CustomToast.makeText(this, "Unsent delivery already exists. Opening existing.", Toast.LENGTH_LONG).show();
		}
		else
		{
			delDetails = DelDetails.create(getHelper(), mReqDetails);
		}

		showDelivery(delDetails);

	}
	
	private void showDelivery(DelDetails delDetails)
	{
		Intent intent = new Intent(this, DeliveryActivity.class);
		intent.putExtra("com.selretro.workforce.intent.extra.DEL_ID", delDetails.id);
		intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.rq_requisition));
		startActivity(intent);
	}
	
	private void share()
	{
		Intent intent = new Intent(this, ReqShareActivity.class);
		intent.putExtra("com.selretro.workforce.intent.extra.REQ_ID", mReqDetails.id);
		// Unlike the other launchers, sharing also passes the job details id.
		intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mReqDetails.jobDetails.id);
		intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.rq_requisition));
		startActivity(intent);
	}
	
	private void messages()
	{
		Intent intent = new Intent(this, ReqMessagesActivity.class);
		intent.putExtra("com.selretro.workforce.intent.extra.REQ_ID", mReqDetails.id);
		intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.rq_requisition));
		startActivity(intent);
	}
	
	
	/**
	 * Both checks always run. When the supplier and the items are both missing, only the items
	 * message shows, because it is assigned last. On confirmation, the job property decides
	 * between the amend prompt and a direct submit.
	 */
	private void submitRequisition()
	{
		boolean ok = true;
		String msg = "";
		
		if (mReqDetails.supplierCode == null)
		{
			ok = false;
			msg = "Please select a suuplier";
		}
		
		if (mReqDetails.getReqItemDetailsList().size() == 0)
		{
			ok = false;
			msg = "Requisition requires items";
		}
		
		
		if (!ok)
		{
			CustomToast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
		else
		{
			CustomDialog cd = new CustomDialog(this);
			cd.setTitle("Please Confirm").setMessage("Submit Requisition?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
					if(JobPropertyCode.overrideDeliveryDetails(getHelper())){
						askForAmendReq();
					}else sendRequisitionDetails();
					
				}
			})
			.show();
		}
		
	}
	
	/**
     * Asks whether to amend the delivery address / date. "No" submits the requisition
     * straight away, "Yes" opens the amend screen.
     */
    protected void askForAmendReq() {
        new CustomDialog(this).setTitle("Amend Address:").setMessage("Do you want to amend the delivery address / date?")
            .setNegativeButtonKeepText("No", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    sendRequisitionDetails();

                }
            })
            .setPositiveButtonKeepText("Yes", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                	Intent intent = new Intent(ReqActivity.this,ReqDetailsAmendActivity.class);
            		intent.putExtra("com.selretro.workforce.intent.extra.REQ_ID", mReqDetails.id);
            		intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mReqDetails.jobDetails.id);
            		intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.rq_requisition));
            		// Started for a result so that a successful submit on the amend screen also
            		// closes this one through onActivityResult.
            		startActivityForResult(intent,REQ_AMEND);
                    
                }
            })
            .show();

    }
    /**
     * Stamps the submit time, sets status SUBMITTED, saves the record and sends a message to the
     * requisitions service inside one transaction, so an exception in any step rolls back the
     * database writes. Any exception is rethrown unchecked. On success the user is told and the
     * screen closes.
     */
    protected void sendRequisitionDetails(){

        try {
            if (TransactionManager.callInTransaction(getHelper().getConnectionSource(),
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                    	
                    	mReqDetails.dateSubmitted = new Date();
                		mReqDetails.reqStatusCode = ReqStatusCode.find(getHelper(), ReqStatus.SUBMITTED);
                        
                        mReqDetails.update(getHelper());

                        Message msg = createMessage(ToUser.SERVER, ToDestination.REQS_SERVICE);

                        // The message is populated after the update, from the record that already
                        // holds the new status and submit date.
                        mReqDetails.populateMessage(msg);
                        sendMessage(msg);
                        
                        return true;
                    }
                })) {

            	CustomToast.makeText(ReqActivity.this, "Requisition submitted", Toast.LENGTH_SHORT).show();
                finish();
            }
        
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
	
	/**
	 * Inflates the menu resource and appends its entries to the adapter's current list. Each of
	 * the four requisition-specific entries is added only when the requisition permits it, and
	 * every other entry is added unconditionally. The labelled block lets each permitted case
	 * leave as soon as its entry is added.
	 */
	@Override
	protected void buildMenu()
	{
		List<MenuData> menuList = MenuBuilder.inflate(this, R.menu.req_details_menu);
		List<MenuData> currMenuList = mMenuAdapter.getCurrentMenuList();
		for(int i = 0; i < menuList.size(); i++)
		{
			MenuData menuData = menuList.get(i);
			add:{
				if(menuData.id == R.id.itemDeliveries)
				{
					if(mReqDetails.viewableDeliveries()){
						currMenuList.add(menuData);
						break add;
					}					
				}else if(menuData.id == R.id.itemAddDelivery)
				{
					if(mReqDetails.allowDeliveries()){
						currMenuList.add(menuData);
						break add;
					}					
				}else if(menuData.id == R.id.itemShare)
				{
					if(mReqDetails.isShareable()){
						currMenuList.add(menuData);
						break add;
					}					
				}else if(menuData.id == R.id.itemMessages)
				{
					if(mReqDetails.allowMessages()){
						currMenuList.add(menuData);
						break add;
					}					
				}else
					currMenuList.add(menuData);
			}
		}
		mMenuAdapter.setCurrentMenuList(currMenuList);
		super.buildMenu();
	}

	@Override
	public void onMenuOptionSelected(MenuData menuData)
	{
		if(menuData.id == R.id.itemDeliveries)
    	{
			showDeliveries();
    	}
    	else if(menuData.id == R.id.itemAddDelivery)
    	{
			addDelivery();
    	}
    	else if(menuData.id == R.id.itemShare)
    	{
    		share();
    	}
		else if(menuData.id == R.id.itemMessages)
    	{
			messages();
    	}
    	
		// The base handler runs after the matching action, for every selected item.
		super.onMenuOptionSelected(menuData);
	}
	
	/**
	 * Only RESULT_OK from the amend screen is acted on: the requisition was submitted there, so
	 * this screen closes too. Any other result leaves it open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch(requestCode){
		case REQ_AMEND:
			switch(resultCode){
			case RESULT_OK:
				finish();
			}
		}
	}
	
}
