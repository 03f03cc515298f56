package com.selretro.workforce.ndr;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.selretro.workforce.ndr.uiconfig.UIConfigModel;

/**
 * Gives the site-info pager one SiteInfoFragment per entry in the model's componentList, in list
 * order, each built with the shared model. Page titles are always empty.
 */
class SiteInfoFragmentAdapter extends FragmentPagerAdapter {

    private UIConfigModel mUIConfigModel;

    public SiteInfoFragmentAdapter(FragmentManager fm,
                                   UIConfigModel uiConfigModel) {
        super(fm);
        mUIConfigModel = uiConfigModel;
    }

    @Override
    public Fragment getItem(int i) {
        return SiteInfoFragment.newInstance(mUIConfigModel.componentList.get(i), mUIConfigModel);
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
