/*
 * Checks site history received from the office. setUp builds the fixture job and delivers a
 * SITE_HISTORY_MSG with two visits, which posts a notification. The first test follows that
 * notification to the history list, opens the second row in a paged detail screen, and pages with
 * the indicator dots. The second test asks for history from the list's side menu and checks the
 * queued request and the site's flag. Screens are built with Robolectric controllers closed by
 * try-with-resources.
 */
package com.selretro.workforce.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.selretro.workforce.App;
import com.selretro.workforce.R;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.site.EngineerNotesHistory;
import com.selretro.workforce.entities.site.JobTextHistory;
import com.selretro.workforce.entities.site.SiteHistory;
import com.selretro.workforce.entities.site.SiteHistoryUpdateList;
import com.selretro.workforce.messaging.MessageStore;
import com.selretro.workforce.plant.PlantFixture;
import com.selretro.workforce.plant.PlantListTest;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class SiteHistoryTest {
    /**
     * The fixture job; the second test opens the list with its site's id.
     */
    private JobDetails job;

    @Before
    public void setUp() throws Exception {
        job = PlantFixture.job();
        // One update carries two visits, J1 then J2, a year apart, for the fixture's company and
        // account.
        SiteHistoryUpdateList update = new SiteHistoryUpdateList();
        update.companyNo = PlantFixture.COMPANY;
        update.account = PlantFixture.SITE;
        update.getSiteHistory().add(history("J1", 2024, "Boiler leak", "Fixed seal"));
        update.getSiteHistory().add(history("J2", 2025, "No heating", "Reset pump"));
        PlantFixture.deliverXml("SITE_HISTORY_MSG", update);
    }

    private static SiteHistory history(String jobNo, int year, String text, String notes) {
        SiteHistory history = new SiteHistory();
        history.jobNo = jobNo;
        history.companyNo = PlantFixture.COMPANY;
        // Calendar months count from zero, so each visit falls on day 15 of the first month of its
        // year.
        history.date = new GregorianCalendar(year, 0, 15).getTime();
        history.description = text;
        history.engCode = "ENG1";
        history.engName = "Sam";
        // Each visit has one job text line, shown as the callout, and one engineer note; the
        // detail page shows each followed by a newline.
        JobTextHistory jobText = new JobTextHistory();
        jobText.jobText = text;
        history.getJobTextHistoryList().add(jobText);
        EngineerNotesHistory engineer = new EngineerNotesHistory();
        engineer.engineerNotes = notes;
        history.getEngineerNotesHistoryList().add(engineer);
        return history;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void siteHistoryFromTheNotificationListsAndPagesWithItsDots() {
        NotificationManager manager = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The delivery in setUp posted the notification, which is taken as the first in the
        // manager.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SiteHistoryListActivity.class.getName(), open.getComponent().getClassName());
        Intent detail;
        try (ActivityController<SiteHistoryListActivity> c = Robolectric.buildActivity(SiteHistoryListActivity.class, open).setup()) {
            ListView list = c.get().findViewById(R.id.listView1);
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("SITE HISTORY (2)", text(c.get().getWindow().getDecorView(), R.id.txtMainTitle));
            // The row is built straight from the adapter, so no layout pass is needed; position 1
            // is the second visit, J2.
            View row = list.getAdapter().getView(1, null, list);
            assertEquals("15/01/2025 J2 No heating Sam", text(row, R.id.txtDate) + " " + text(row, R.id.txtJobNo) + " "
                    + text(row, R.id.txtDescription) + " " + text(row, R.id.txtEngineer));
            list.performItemClick(row, 1, 1);
            // The detail intent is read here, before the list's controller closes at the end of
            // the block.
            detail = shadowOf(c.get()).getNextStartedActivity();
        }
        try (ActivityController<SiteHistoryDetailFragment> c = Robolectric.buildActivity(SiteHistoryDetailFragment.class, detail).setup()) {
            SiteHistoryDetailFragment activity = c.get();
            // Posted work is run so the pager's pages and the title are in place.
            shadowOf(Looper.getMainLooper()).idle();
            ViewPager pager = activity.findViewById(R.id.pager);
            CirclePageIndicator dots = activity.findViewById(R.id.indicator);
            assertEquals(2, pager.getAdapter().getCount());
            // The detail opens at the tapped position, 1, and the title counts from 1, giving 2 OF
            // 2.
            assertEquals(1, pager.getCurrentItem());
            assertEquals("SITE HISTORY (2 OF 2)", text(activity.getWindow().getDecorView(), R.id.txtMainTitle));
            assertEquals("< Back", ((TextView) ((ViewGroup) activity.findViewById(R.id.backView)).getChildAt(0)).getText().toString());
            // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, and that
            // tag finds page 1's view.
            View page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
            assertEquals("J2", text(page, R.id.txtJobNo));
            assertEquals("No heating\n", text(page, R.id.txtCallout));
            // The engineer button swaps the callout for the engineer's notes.
            page.findViewById(R.id.btnEngineer).performClick();
            assertEquals(View.VISIBLE, page.findViewById(R.id.txtEngineer).getVisibility());
            assertEquals(View.GONE, page.findViewById(R.id.txtCallout).getVisibility());
            assertEquals("Reset pump\n", text(page, R.id.txtEngineer));

            // Setting the indicator to dot 0 moves the pager to the first visit, and the title
            // follows once the looper runs.
            dots.setCurrentItem(0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, pager.getCurrentItem());
            assertEquals("SITE HISTORY (1 OF 2)", text(activity.getWindow().getDecorView(), R.id.txtMainTitle));
        }
    }

    @Test
    public void historyRequestFromTheSideMenuIsQueuedAndMarksTheSite() throws Exception {
        // The list is opened for the site's id directly, not from a notification.
        Intent intent = new Intent(TestSupport.app(), SiteHistoryListActivity.class)
                .putExtra("com.selretro.workforce.intent.extra.SITE_DETAILS_ID", job.siteDetails.id);
        try (ActivityController<SiteHistoryListActivity> c = Robolectric.buildActivity(SiteHistoryListActivity.class, intent).setup()) {
            PlantListTest.clickMenu(c.get(), R.id.itemSiteHistoryRequest);
        }
        // No exchange is run here, so the message read from the app's outgoing queue is the
        // request itself.
        assertEquals("SITE_HISTORY_REQUEST",
                MessageStore.getMessage(PlantFixture.helper, ((App) TestSupport.app()).getOutmq(), TestSupport.app()).getType());
        // The site's flag is read back from the store by id.
        assertTrue(SiteDetails.findForId(PlantFixture.helper, job.siteDetails.id).historyRequested);
    }
}
