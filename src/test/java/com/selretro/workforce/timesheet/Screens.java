package com.selretro.workforce.timesheet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selretro.workforce.MenuData;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The screens a test opened, and the taps and typing the timesheet and van stock tests use. */
public final class Screens {
    /**
     * Every started controller, so closeAll can close each one.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setClass makes the intent name cls whatever it held before.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent.setClass(TestSupport.app(), cls)).setup();
        controllers.add(c);
        idle();
        return c.get();
    }

    /** As when the user comes back to the screen. */
    public void resume(Activity a) {
        // Only a screen started here is resumed; any other is left alone.
        for (ActivityController<?> c : controllers) if (c.get() == a) c.pause().resume();
        idle();
    }

    public void closeAll() {
        for (ActivityController<?> c : controllers) {
            try {
                // A screen that throws while closing is skipped so the rest still close.
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // a screen that failed to start
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the action of the title bar; returns the screen it starts. */
    public static Intent subAction(Activity a) {
        a.findViewById(R.id.imgSubAction).performClick();
        // Null when the tap started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    public static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        idle();
    }

    /** Rows of the screen's list, without its footer. */
    public static int rows(Activity a) {
        ListView lv = a.findViewById(R.id.listView1);
        // The adapter counts footers too: 3 rows and a footer give 4, and 3 is returned.
        return lv.getAdapter().getCount() - lv.getFooterViewsCount();
    }

    /** Taps a time field and sets the picker it opens. */
    public static void setTime(Activity a, int id, int hour, int minute) {
        a.findViewById(id).performClick();
        idle();
        // The latest dialog must be a TimePickerDialog.
        Dialog d = ShadowDialog.getLatestDialog();
        ((TimePickerDialog) d).updateTime(hour, minute);
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the side menu and taps the item. */
    public static void menu(StdActivity a, int itemId) {
        a.findViewById(R.id.imgMenu).performClick();
        ListView menu = ((ViewGroup) a.getSlidingMenu().getChildAt(1)).findViewById(R.id.listView1);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuData) menu.getAdapter().getItem(i)).id == itemId) {
                // No row view is passed; the menu's listener must work from the position alone.
                menu.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no menu item " + itemId);
    }
}
