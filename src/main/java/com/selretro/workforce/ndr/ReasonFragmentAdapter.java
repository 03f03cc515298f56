/*
 * Pages the reason screen with one ReasonFragment for each component in the model's componentList,
 * in list order. Every page receives the same shared model, and every page title is empty.
 */
package com.selretro.workforce.ndr;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.selretro.workforce.ndr.uiconfig.UIConfigModel;

class ReasonFragmentAdapter extends FragmentPagerAdapter {
	private UIConfigModel mUIConfigModel;
	
	public ReasonFragmentAdapter(FragmentManager fm, UIConfigModel uIConfigModel) {
		super(fm);
		mUIConfigModel = uIConfigModel;
	}

	@Override
	public Fragment getItem(int position) {
		// Position indexes straight into componentList, so the page count and order follow that
		// list.
		return ReasonFragment.newInstance(mUIConfigModel.componentList.get(position), mUIConfigModel);
	}

	@Override
	public int getCount() {
		return mUIConfigModel.componentList.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles are empty, so no page heading is shown.
		return "";
	}
}
