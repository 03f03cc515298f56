/*
 * Supplies the history pager with one HistoryFragment for each SiteHistory in the given list, in
 * list order; the page count is the list size and every page title is empty.
 */
package com.selretro.workforce.site;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.selretro.workforce.entities.site.SiteHistory;

import java.util.List;

class HistoryFragmentAdapter extends FragmentPagerAdapter
{
	private List<SiteHistory> mSiteHistoryList;

	public HistoryFragmentAdapter(FragmentManager fm, List<SiteHistory> siteHistoryList)
	{
		super(fm);
		mSiteHistoryList = siteHistoryList;
	}

	@Override
	public Fragment getItem(int position)
	{
		// Only the chosen history's id goes into the fragment, which reloads the record itself.
		return HistoryFragment.newInstance(mSiteHistoryList.get(position));
	}

	@Override
	public int getCount()
	{
		return mSiteHistoryList.size();
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return "";
	}
}
