/*
 * Static helpers that drive activities under Robolectric as a user would. open builds a screen
 * from an intent and remembers its controller, next opens whatever a screen just started, and back
 * resumes a remembered screen after the one over it closes. Several steps end by running the main
 * looper with idle, so posted work such as starting a screen, showing a dialog or a toast is done
 * before the test looks. Rows, menus, dialogs and notifications are reached through Robolectric's
 * shadows.
 */
package com.selretro.workforce.req;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

import com.selretro.workforce.MenuData;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Moving through the real screens: open what a screen started, tap rows, menus and dialogs. */
public class Ui {
    /**
     * Maps each screen built by open to its controller so that back can drive its lifecycle, and
     * weak keys let closed screens be collected. A screen not opened through open has no entry
     * here, and back fails on it.
     */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds and shows the activity a screen started; fails when it started none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        // Pending work runs first so a start posted by the previous tap is recorded. The started
        // intent is consumed, so each call opens a later screen.
        idle();
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", i);
        return open(i);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent i) throws Exception {
        // The class comes from the intent's component, so the intent must name one.
        Class<T> cls = (Class<T>) Class.forName(i.getComponent().getClassName());
        // setup takes the screen through create, start and resume, as when it is first shown.
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        CONTROLLERS.put(c.get(), c);
        idle();
        return c.get();
    }

    /** Resumes a screen again after another one closed over it. */
    public static void back(Activity a) {
        // Pausing and then resuming runs the screen's resume code again, which is where it can
        // pick up what the closed screen changed.
        CONTROLLERS.get(a).pause().resume();
        idle();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Lays the list out and returns its row at position. */
    public static View row(Activity a, int listId, int position) {
        ListView lv = a.findViewById(listId);
        shadowOf(lv).populateItems();
        // Only laid-out rows have child views, so the position is offset by the first visible one.
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    public static void tapRow(Activity a, int listId, int position) {
        ListView lv = a.findViewById(listId);
        // The position doubles as the row id.
        lv.performItemClick(row(a, listId, position), position, position);
        idle();
    }

    public static String rowText(Activity a, int position, int id) {
        // This always reads from listView1, whatever list the caller means.
        return ((TextView) row(a, R.id.listView1, position).findViewById(id)).getText().toString();
    }

    /** The intent of the notification with this id, as a tap on it would start it. */
    public static Intent notified(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(id);
        assertNotNull("no notification " + id, n);
        // The content intent is a PendingIntent, and its saved intent is what a tap would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    public static int rows(Activity a, int listId) {
        return ((ListView) a.findViewById(listId)).getAdapter().getCount();
    }

    /** Opens the side menu and picks the entry with this text; fails when it is not offered. */
    public static void menu(StdActivity a, String option) {
        a.findViewById(R.id.imgMenu).performClick();
        // The sliding menu's second child is the view behind the content, and its first child
        // holds the menu list.
        ViewGroup behind = (ViewGroup) a.getSlidingMenu().getChildAt(1);
        ListView lv = behind.getChildAt(0).findViewById(R.id.listView1);
        // Laying the list out makes getChildAt(i) a real row for the click; entries are matched on
        // their option text, and the first match wins.
        shadowOf(lv).populateItems();
        for (int i = 0; i < lv.getCount(); i++) {
            MenuData md = (MenuData) lv.getItemAtPosition(i);
            if (option.equals(md.getOption())) {
                lv.performItemClick(lv.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + option);
    }

    public static boolean hasMenu(StdActivity a, String option) {
        a.findViewById(R.id.imgMenu).performClick();
        ViewGroup behind = (ViewGroup) a.getSlidingMenu().getChildAt(1);
        ListView lv = behind.getChildAt(0).findViewById(R.id.listView1);
        boolean found = false;
        for (int i = 0; i < lv.getCount(); i++) {
            found |= option.equals(((MenuData) lv.getItemAtPosition(i)).getOption());
        }
        // Only adapter items are read, so no layout is needed; toggle closes the menu again.
        a.toggle();
        return found;
    }

    public static void answer(int button) {
        // Only the most recent alert dialog is answered.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", d);
        d.getButton(button).performClick();
        idle();
    }

    public static void yes() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    public static String toast() {
        // This may be a toast from an earlier step when the last action showed none.
        return ShadowToast.getTextOfLatestToast();
    }
}
