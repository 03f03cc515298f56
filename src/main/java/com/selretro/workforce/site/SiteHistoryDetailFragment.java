/*
 * Activity that pages through every history of one site, opening at the history whose id was
 * passed. A linear scan finds that history's index. The pager and circle indicator are then bound
 * to a HistoryFragmentAdapter over the same list. The title is the jb_site_history string followed
 * by a position such as " (3 of 5)", and each page change writes the new position as a subtitle.
 */
package com.selretro.workforce.site;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.selretro.workforce.R;
import com.selretro.workforce.WorkforceFragmentActivity;
import com.selretro.workforce.entities.site.SiteHistory;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

public class SiteHistoryDetailFragment extends WorkforceFragmentActivity
{

	private ViewPager mPager;
	private CirclePageIndicator mIndicator;
	private HistoryFragmentAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pager_layout);
		Bundle extras = getIntent().getExtras();
		int siteId = extras.getInt("com.selretro.workforce.intent.extra.SITE_DETAILS_ID");
		int historyId = extras.getInt("com.selretro.workforce.intent.extra.HISTORY_ID");
		final List<SiteHistory> siteHistoryList = SiteHistory.findForSite(getHelper(), siteId);
		// i counts the histories before the one matching the id and is used as the zero-based page
		// to open; a match at the third entry stops with i = 2.
		int i = 0;
		for (SiteHistory history : siteHistoryList)
		{
			// The history id is compared with equals against the autoboxed int.
			if (history.id.equals(historyId))
				break;
			i++;
		}
		mAdapter = new HistoryFragmentAdapter(getSupportFragmentManager(), siteHistoryList);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		// Set through the indicator after setViewPager, so the indicator and the pager start on
		// the same page.
		mIndicator.setCurrentItem(i);
		// The listener goes on the indicator, which passes on the pager's page changes; position
		// is zero-based, hence the +1 for the title.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				setTheTitle(position + 1, siteHistoryList.size());
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		StringBuilder b = new StringBuilder(getString(R.string.jb_site_history)).append(" (");
		// The first title uses the opening page, i + 1, because the listener fires only on later
		// page changes.
		b.append(i + 1).append(" of ").append(siteHistoryList.size()).append(")");
		setBackButtonAndTitle(b.toString());
	}

	private void setTheTitle(int screenNo, int total)
	{
		StringBuilder b = new StringBuilder(getString(R.string.jb_site_history)).append(" (");
		b.append(screenNo).append(" of ").append(total).append(")");
		setSubTitle(b.toString());
	}
}
