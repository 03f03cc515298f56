/*
 * Pager adapter over the model's page list. The count is the list size, each position gets a new
 * UIConfigFragment for its page with the shared extras, and titles stay empty since the activity
 * sets them.
 */
package com.selretro.workforce.ndr.uiconfig;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

class UIConfigFragmentAdapter extends FragmentPagerAdapter {

    private UIConfigModel mUIConfigModel;

    public UIConfigFragmentAdapter(FragmentManager fm, UIConfigModel uiConfigModel) {
        super(fm);
        this.mUIConfigModel = uiConfigModel;
    }

    @Override
    public Fragment getItem(int position) {        
        return UIConfigFragment.newInstance(mUIConfigModel.componentList.get(position), mUIConfigModel);
    }

    @Override
    public int getCount() {
        return mUIConfigModel.componentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
		return "";
    }
}
