/*
 * Builds a fragment for one screen component of the asset form, copying the plant, job and
 * edit-mode extras from the dynamic model's bundle into its arguments. On creation it reads those
 * arguments back and picks the PlantItem the form binds to: an existing item loaded by id, or, in
 * create mode with id -1, a new item seeded from the job's company and site with state NEW. The
 * chosen item goes into the inherited mObject, and the two editable flags into the inherited
 * mOverrideEditable and mLockEditable.
 */
package com.selretro.workforce.plant;

import android.os.Bundle;

import com.selretro.workforce.dynamic.DynamicFragment;
import com.selretro.workforce.dynamic.DynamicModel;
import com.selretro.workforce.dynamic.xml.Component;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.plant.PlantItem;
import com.selretro.workforce.entities.plant.PlantStatus;

public class AssetFragment extends DynamicFragment {

	private static final String TAG = "AssetFragment";
	
	/**
	 * The component travels as a Serializable argument so it survives fragment recreation; every
	 * other extra is read from dynModel.bundle, where a missing int reads as 0 and a missing
	 * boolean as false.
	 */
	public static AssetFragment newInstance(Component component, DynamicModel dynModel) {
		AssetFragment fragment = new AssetFragment();
		Bundle bundle = new Bundle();
		
		//Here the current dynamic model will need to be passed in
		bundle.putInt("com.selretro.workforce.intent.extra.PLANT_ITEM_ID", dynModel.bundle.getInt("com.selretro.workforce.intent.extra.PLANT_ITEM_ID"));
		bundle.putInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", dynModel.bundle.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID"));
		bundle.putBoolean("com.selretro.workforce.intent.extra.JOB_PLANT", dynModel.bundle.getBoolean("com.selretro.workforce.intent.extra.JOB_PLANT"));
		bundle.putBoolean("com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_IS_CREATE", dynModel.bundle.getBoolean("com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_IS_CREATE"));
		bundle.putBoolean("com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_OVERRIDE_EDITABLE", dynModel.bundle.getBoolean("com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_OVERRIDE_EDITABLE"));
		bundle.putBoolean("com.selretro.workforce.intent.extra.LOCK_EDITABLE", dynModel.bundle.getBoolean("com.selretro.workforce.intent.extra.LOCK_EDITABLE"));
        bundle.putString("com.selretro.workforce.intent.extra.PLANT_BARCODE", dynModel.bundle.getString("com.selretro.workforce.intent.extra.PLANT_BARCODE"));
		bundle.putSerializable("com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_COMPONENT", component);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// A plantId of -1 marks an asset not yet stored; with no default given here, a missing id
		// reads as 0, not -1.
		final int plantId = args.getInt("com.selretro.workforce.intent.extra.PLANT_ITEM_ID");
		final int jobId = args.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
		final boolean isJobPlant = args.getBoolean("com.selretro.workforce.intent.extra.JOB_PLANT", false);
		final boolean isCreate = args.getBoolean("com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_IS_CREATE", false);
		// These two flags are stored on inherited fields, unlike the other extras, which are only
		// used within this method.
		mOverrideEditable = args.getBoolean("com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_OVERRIDE_EDITABLE", false);
		mLockEditable = args.getBoolean("com.selretro.workforce.intent.extra.LOCK_EDITABLE", false);
        final String barcode = args.getString("com.selretro.workforce.intent.extra.PLANT_BARCODE");
		
        PlantItem plantItem;
		// Create mode with a known id reuses the stored item; create mode with id -1 builds a
		// fresh one.
		if (isCreate) {
			if (plantId != -1) {
				plantItem = PlantItem.findForId(getHelper(), plantId);
			}
			else 
			{
	            plantItem = new PlantItem();
	
	            // jobId must name a stored job, since its companyNo and siteDetails are read with
	            // no null check.
	            JobDetails jobDetails = JobDetails.findForId(getHelper(), jobId);
	            plantItem.company = jobDetails.companyNo;
	            // plantRef gets the literal AUTO, and the barcode extra, possibly null, is copied
	            // onto the new item.
	            plantItem.plantRef = "AUTO";
	            plantItem.siteDetails = jobDetails.siteDetails;
	            // State NEW is what AssetFragmentActivity.update tests to decide between inserting
	            // and updating the item.
	            plantItem.setChangeState(PlantStatus.NEW);
                plantItem.barcode = barcode;
	            		
			}
			mObject = plantItem;
		}
		else {
			// Edit mode always loads by id and records the job-plant flag; newly built items never
			// get this flag set.
			plantItem = PlantItem.findForId(getHelper(), plantId);
			plantItem.isJobPlant = isJobPlant;
			mObject = plantItem;
		}


	}

}
