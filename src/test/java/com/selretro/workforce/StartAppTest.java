/*
 * Starts the app the way the platform's launcher would and checks the first two screens a new
 * install shows. The test reads the launch intent from the package manager and builds the activity
 * it names. Robolectric records any activity that activity starts without running it, so the test
 * builds the next screen itself from that recorded intent. show is called once per screen: it uses
 * collect to gather the visible texts, then draws the window into a bitmap and saves it as a PNG.
 */
package com.selretro.workforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start in its host: the manifest's launcher activity, with App, on a new install. Run
 * alone (README) it prints what each screen shows and draws it to target/start-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartAppTest {

    @Test
    public void launcherOpensAndShowsTheTerms() throws Exception {
        // The launcher is looked up through the manifest rather than named here, so the test
        // follows whichever activity the manifest declares as the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start, resume and visible, so the launcher's
        // start-up logic has already run when get returns.
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // instanceof accepts App or any subclass of it.
        assertTrue(launcher.getApplication() instanceof App);
        show(launcher, 1);

        // On a new install, the first activity the launcher starts must be the terms screen.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());
        Activity terms = Robolectric.buildActivity(TermsActivity.class, next).setup().get();
        String text = show(terms, 2);
        // The collected text is the assertion message, so a failure prints what the screen did
        // show.
        assertTrue(text, text.contains("Workforce terms and conditions"));
    }

    /** Prints the screen's texts and draws it to target/start-N.png. */
    private static String show(Activity activity, int n) throws Exception {
        // The decor view is the window's root, so both the text walk and the drawing cover the
        // whole window.
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("== Screen " + n + ": " + activity.getClass().getSimpleName() + "\n" + text);
        // Math.max keeps each side at least one pixel, because createBitmap throws on a zero width
        // or height, which a view that was never laid out would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so target must already exist or this throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start-" + n + ".png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return text.toString();
    }

    private static void collect(View v, StringBuilder text) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; buttons and check boxes are TextViews too, so their labels are
        // collected.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Checkable views get a prefix from their state, for example "[ ] " before the label
            // of an unticked accept box.
            text.append(v instanceof Checkable ? (((Checkable) v).isChecked() ? "[x] " : "[ ] ") : "").append(((TextView) v).getText()).append('\n');
        }
        // Children are visited in index order, depth first, so texts appear roughly top to bottom
        // as the layout nests them.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), text);
            }
        }
    }
}
