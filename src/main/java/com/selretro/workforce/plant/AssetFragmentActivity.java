/*
 * Hosts the asset form as a pager of dynamic fragments, one per component of the DynamicModel, and
 * saves the edited PlantItem when Save is pressed. getScreenXML picks the layout from stored
 * ScreenConfig records, preferring an asset-create screen in create mode and otherwise using the
 * asset screen. onCreate reads the plant and job ids from the intent, wires Cancel and Save, and
 * may hide the buttons for auto-submitted assets. update picks the PlantItem by the same rules as
 * AssetFragment, copies the form values into it through updateFields and then creates or updates
 * it.
 */
package com.selretro.workforce.plant;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentPagerAdapter;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.dynamic.DynamicFragmentActivity;
import com.selretro.workforce.dynamic.DynamicModel;
import com.selretro.workforce.dynamic.MandatoryFieldException;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.entities.plant.PlantItem;
import com.selretro.workforce.entities.plant.PlantStatus;
import com.selretro.workforce.entities.screenconfig.staticcodes.ScreenConfig;

public class AssetFragmentActivity extends DynamicFragmentActivity {

    @Override
	protected byte[] getScreenXML() {
		ScreenConfig screenConfig = null;
		byte[] bytes = null;
    	if (mIsCreate) {
    		// SCREEN is asset, so in create mode this first looks up the screen type asset-create.
    		screenConfig = ScreenConfig.findSingleScreenType(getHelper(), String.format("%s-create", SCREEN));
    		if (screenConfig == null) {
    			// With no create-specific screen, the plain asset screen is used and
    			// mOverrideEditable is set to true alongside it.
    			mOverrideEditable = true;
    			screenConfig = ScreenConfig.findSingleScreenType(getHelper(), String.format("%s", SCREEN));
    		}
    	}
    	else {
			screenConfig = ScreenConfig.findSingleScreenType(getHelper(), String.format("%s", SCREEN));
    	}
		// If no config exists for either type, null is returned instead of layout bytes.
		if (screenConfig != null) {
			bytes = screenConfig.screenXml;
		}
		return bytes;
	}

	private final String TAG = this.getClass().getSimpleName();
   
    private final String SCREEN = "asset";
	private int mPlantId;
	private int mJobId;
	private boolean mIsJobPlant;
	private View btnView;
	private JobDetails mJob;
    private boolean autoSubmitAssets;

	public AssetFragmentActivity() {
		
	}
	
    @Override
	protected int getContentResource() {
    	return R.layout.pager_layout;
	}
    
    @Override
    protected String getDefaultXML() {
    	return SCREEN;
    }

	@Override
    protected FragmentPagerAdapter getFragmentAdapter(DynamicModel dynModel) {
    	return new AssetFragmentAdapter(getSupportFragmentManager(), dynModel);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras() must be non-null here; a missing plant or job id reads as 0, not -1.
		mPlantId = getIntent().getExtras().getInt("com.selretro.workforce.intent.extra.PLANT_ITEM_ID");
		mJobId = getIntent().getExtras().getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
		mIsJobPlant = getIntent().getExtras().getBoolean("com.selretro.workforce.intent.extra.JOB_PLANT", false);
		// mJob is used later without a null check, so the job id must resolve to a stored job.
		mJob = JobDetails.findForId(getHelper(), mJobId);
		autoSubmitAssets = JobPropertyCode.autoSubmitAssets(getHelper());
		btnView = findViewById(R.id.layoutBtns);
		Button btn;
		// cancel
		btn = (Button) findViewById(R.id.btnCancel);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// save
		btn = (Button) findViewById(R.id.btnSave);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				update();
			}
		});

		// The button bar is hidden only when assets auto-submit and the job is complete or off
		// site, leaving no Save or Cancel on the form.
		if( autoSubmitAssets && ( mJob.isComplete() || mJob.isOffSite() ) )
		{
			btnView.setVisibility(View.GONE);
		}
	}

    /**
     * Picks the PlantItem by the same rules as AssetFragment.onCreate, but a fresh item gets no
     * plantRef or barcode here.
     */
    public void update() {
		PlantItem plantItem;
		if (mIsCreate) {
			if (mPlantId != -1) {
				plantItem = PlantItem.findForId(getHelper(), mPlantId);
			}
			else 
			{	        		
				plantItem = new PlantItem();
				JobDetails jobDetails = JobDetails.findForId(getHelper(), mJobId);
	            plantItem.company = jobDetails.companyNo;
	            plantItem.siteDetails = jobDetails.siteDetails;
	            plantItem.setChangeState(PlantStatus.NEW);
			}
		}
		else {
			plantItem = PlantItem.findForId(getHelper(), mPlantId);
			plantItem.isJobPlant = mIsJobPlant;
		}

        try {
			// Copies the form values into plantItem; it may throw MandatoryFieldException, which
			// is handled below.
			updateFields(plantItem);

			// NEW items are inserted only when built here (create mode, id -1), and create must
			// return 1; a NEW item loaded by id is updated instead and keeps state NEW.
			if (plantItem.getChangeState() == PlantStatus.NEW) {
				if (mIsCreate && mPlantId == -1) {
					if( plantItem.create(getHelper()) != 1 )
					{
						CustomToast.makeText(this, "Unable to create asset", Toast.LENGTH_LONG).show();
					}
				} else {
					if (!plantItem.update(getHelper())) {
						CustomToast.makeText(this, "Unable to update asset", Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// Any non-NEW state is switched to EDIT before saving.
				plantItem.setChangeState(PlantStatus.EDIT);
				if (!plantItem.update(getHelper())) {
					CustomToast.makeText(this, "Unable to update asset", Toast.LENGTH_LONG).show();
				}
			}
			// finish runs even after a failure toast, so the activity closes whenever no exception
			// is thrown.
			finish();
		} catch (MandatoryFieldException e) {
			// A MandatoryFieldException returns quietly with the activity still open and nothing
			// saved.
			return;
		}catch( Exception ex )
		{
			// Any other exception shows its message and also leaves the activity open.
			CustomToast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
    }

}
