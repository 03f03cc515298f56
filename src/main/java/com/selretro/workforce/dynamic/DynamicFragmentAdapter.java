package com.selretro.workforce.dynamic;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Fragments are created on demand per position; each page gets its own copy of the model bundle.
 */
class DynamicFragmentAdapter extends FragmentPagerAdapter {
	private DynamicModel mDynamicModel;

    public DynamicFragmentAdapter(FragmentManager fm, DynamicModel dynamicModel) {
        super(fm);
        mDynamicModel = dynamicModel;
    }
 
    @Override
    public Fragment getItem(int i) {
    	return DynamicFragment.newInstance(mDynamicModel.componentList.get(i), mDynamicModel);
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
