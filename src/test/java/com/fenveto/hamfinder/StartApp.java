/*
 * Drives the whole app once under Robolectric and prints what it shows. StandIns.startAll and
 * FreshProcess.grantLocation run before MainActivity is built, so the activity's setup already
 * finds the servers and the permission. A location fix is fed in, and the main looper is given
 * time to settle. Then the decor view is drawn into a PNG and every visible text is printed.
 * Finally each ListView is moved to its last row and relaid out, and the texts are printed a
 * second time.
 */
package com.fenveto.hamfinder;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import standin.StandIns;

/** The app's start: Robolectric is the Android host. Starts the stand-in servers, launches MainActivity,
 *  feeds a location fix, renders the window to target/screen-main.png and prints the texts on screen, then
 *  again with the lists scrolled to their end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The Robolectric application is handed to StandIns.startAll, so its servers are bound to
        // this test's Android context.
        Application app = RuntimeEnvironment.getApplication();
        StandIns.startAll(app);
        // This must happen before buildActivity. Granting it later would leave MainActivity's
        // setup running without the location permission.
        FreshProcess.grantLocation();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The coordinates come from the system properties lat and lng when they are set, otherwise
        // from these defaults. The fix is fed only after setup, so the activity is already
        // listening.
        FreshProcess.feedFix(Double.parseDouble(System.getProperty("lat", "47.6062")),
                Double.parseDouble(System.getProperty("lng", "-122.3321")), 10);
        // There are 20 rounds, each running the queued main-thread tasks and then sleeping 100 ms.
        // That gives background work about 2 seconds to post its results before the screen is
        // captured.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. If layout had left the width or height
        // at 0, Bitmap.createBitmap would throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen-main.png")) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Title: " + activity.getTitle());
        printTexts(root);
        System.out.println("-- the lists scrolled to their end:");
        scrollToEnd(root);
        printTexts(root);
        StandIns.stopAll();
    }

    /**
     * The search walks the tree depth first and stops descending at a ListView, so rows inside a
     * list are never searched for nested lists.
     */
    private static void scrollToEnd(View view) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Selects the last adapter position; for example, a count of 12 selects row 11.
            list.setSelection(list.getCount() - 1);
            // The list is re-measured and laid out at its current size right away. This matters
            // because printTexts runs next with no looper idle in between, and without this step
            // the rows for the new selection would not yet exist as child views.
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        } else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) scrollToEnd(((ViewGroup) view).getChildAt(i));
    }

    private static void printTexts(View view) {
        // An invisible or gone view ends the walk for its whole subtree, so texts under a hidden
        // parent are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // This also matches Buttons and EditTexts, since both extend TextView. Empty texts are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
