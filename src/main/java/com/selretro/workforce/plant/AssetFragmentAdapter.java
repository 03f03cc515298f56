/*
 * Supplies the asset pager with one AssetFragment per entry of the model's componentList, handing
 * every page the same model so each gets the same extras. getCount and getItem both read
 * componentList, so its size bounds the positions requested; titles are empty.
 */
package com.selretro.workforce.plant;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.selretro.workforce.dynamic.DynamicModel;

class AssetFragmentAdapter extends FragmentPagerAdapter {

    private DynamicModel mDynamicModel;

    public AssetFragmentAdapter(FragmentManager fm, DynamicModel dynamicModel) {
		super(fm);
		this.mDynamicModel = dynamicModel;
	}

	@Override
	public Fragment getItem(int position) {
		return AssetFragment.newInstance(mDynamicModel.componentList.get(position), mDynamicModel);
	}

	@Override
	public int getCount() {
		return mDynamicModel.componentList.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "";
	}
	
}
